/*
 * Contract for a device that answers address-based reads and writes, each flagged as supported or
 * not.
 */
package net.lornemex.microprocessor;

public interface IBaseDevice
{

    public boolean supportsIOReads();

    public boolean supportsIOWrites();

    public int IORead(int memoryAddress);

    public void IOWrite(int memoryAddress,
            int value);

}
