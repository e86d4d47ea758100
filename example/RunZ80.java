import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import net.lornemex.microprocessor.ComputerException;
import net.lornemex.microprocessor.IBaseDevice;
import net.lornemex.microprocessor.IMemory;
import net.lornemex.microprocessor.Z80;

/**
 * Runs a raw Z80 binary loaded at address 0 until it halts. Port writes go to standard output as
 * characters; port reads take a byte from standard input (0xFF at its end).
 * Usage: java -cp target/classes example/RunZ80.java PROGRAM.bin
 */
public class RunZ80 {
	public static void main(final String[] args) throws IOException {
		final int[] mem = new int[0x10000];
		final byte[] program = Files.readAllBytes(Path.of(args[0]));
		for (int i = 0; i < program.length && i < mem.length; i++) {
			mem[i] = program[i] & 0xFF;
		}
		// 64 KiB of memory, words low byte first, addresses wrapping at 16 bits.
		final IMemory memory = new IMemory() {
			public int readByte(final int addr) {
				return mem[addr & 0xFFFF];
			}

			public int readWord(final int addr) {
				return readByte(addr) | (readByte(addr + 1) << 8);
			}

			public int readWordDirect(final int addr) {
				return readWord(addr);
			}

			public void writeByte(final int addr, final int value) {
				mem[addr & 0xFFFF] = value & 0xFF;
			}

			public void writeByteDirect(final int addr, final int value) {
				writeByte(addr, value);
			}

			public void writeWord(final int addr, final int value) {
				writeByte(addr, value);
				writeByte(addr + 1, value >> 8);
			}

			public void writeWordDirect(final int addr, final int value) {
				writeWord(addr, value);
			}

			// Plain RAM has no read status to set.
			public void setReadStatus(final int regnum, final boolean status) {
			}

			public void reset() {
				Arrays.fill(mem, 0);
			}
		};
		final IBaseDevice device = new IBaseDevice() {
			public boolean supportsIOReads() {
				return true;
			}

			public boolean supportsIOWrites() {
				return true;
			}

			public int IORead(final int port) {
				try {
					final int c = System.in.read();
					return c < 0 ? 0xFF : c;
				} catch (final IOException e) {
					return 0xFF;
				}
			}

			public void IOWrite(final int port, final int value) {
				System.out.print((char) value);
				System.out.flush();
			}
		};
		final Z80 cpu = new Z80(memory, device);
		try {
			do {
				cpu.execute();
			} while (!cpu.getHalt());
		} catch (final ComputerException e) {
			System.out.printf("%s at PC %04X%n", e.getMessage(), cpu.getProgramCounter());
		}
		for (final String name : new String[] { "A", "F", "BC", "DE", "HL", "IX", "IY", "SP", "PC" }) {
			System.out.printf("%s=%04X ", name, cpu.getRegisterValue(name));
		}
		System.out.println();
	}
}
