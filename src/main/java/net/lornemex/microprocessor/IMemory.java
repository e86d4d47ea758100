/*
 * Memory contract with byte and word access, both through plain and direct addresses, plus
 * per-register read status and a reset.
 */
package net.lornemex.microprocessor;

public interface IMemory
{

    /**
     * Bits per byte, an implicitly static constant shared by every implementer.
     */
    public static final int byteSize = 8;

    public int readByte(int addr);

    public int readWord(int addr);

    public int readWordDirect(int memAddr);

    public void writeByte(int addr,
            int wByte);

    public void writeByteDirect(int memAddr,
            int wByte);

    public void writeWord(int addr,
            int wWord);

    public void writeWordDirect(int memAddr,
            int wWord);

    public void setReadStatus(int regnum,
            boolean status);

    public void reset();

}
