/*
 * Checked exception whose message may be one of the fixed texts below, covering invalid or
 * unimplemented opcodes, invalid register values and a processor halt.
 */
package net.lornemex.microprocessor;

public class ComputerException extends Exception
{

    public static final String COMPUTER_INVALID_OPCODE = "Invalid opcode detected";
    public static final String COMPUTER_UNIMPLEMENTED_OPCODE = "Unimplemented opcode detected";
    public static final String COMPUTER_INVALID_REGISTER = "Invalid register value detected";
    /**
     * A halt is reported through the same exception type as the error cases.
     */
    public static final String COMPUTER_PROCESSOR_HALT = "The processor has halted";

    public ComputerException()
    {
        super();
    }

    public ComputerException(String msg)
    {
        super(msg);
    }

}
