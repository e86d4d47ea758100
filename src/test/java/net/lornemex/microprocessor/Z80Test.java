package net.lornemex.microprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class Z80Test {
	// The caller's part: 64 KiB of memory and a port device that records its traffic.
	private final int[] mem = new int[0x10000];
	private final List<Integer> portReads = new ArrayList<>();
	private final List<Integer> portWrites = new ArrayList<>();
	private boolean deviceAnswers = true;
	private Z80 cpu;

	private final IMemory memory = new IMemory() {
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

		public void setReadStatus(final int regnum, final boolean status) {
		}

		public void reset() {
		}
	};

	private final IBaseDevice device = new IBaseDevice() {
		public boolean supportsIOReads() {
			return deviceAnswers;
		}

		public boolean supportsIOWrites() {
			return deviceAnswers;
		}

		public int IORead(final int port) {
			portReads.add(port);
			return 0x5A;
		}

		public void IOWrite(final int port, final int value) {
			portWrites.add(port << 8 | value);
		}
	};

	private void poke(final int addr, final int... bytes) {
		for (int i = 0; i < bytes.length; i++) {
			mem[addr + i] = bytes[i];
		}
	}

	// Puts the program at 0 and makes a Z80 over it, running flat out.
	private void load(final int... program) {
		poke(0, program);
		cpu = new Z80(memory, device);
		cpu.setMHz(0);
	}

	private void execute(final int times) throws ComputerException {
		for (int i = 0; i < times; i++) {
			cpu.execute();
		}
	}

	private void runToHalt() throws ComputerException {
		for (int i = 0; i < 1000 && !cpu.getHalt(); i++) {
			cpu.execute();
		}
		assertTrue(cpu.getHalt());
	}

	private int reg(final String name) {
		return cpu.getRegisterValue(name);
	}

	private int af() {
		return reg("A") << 8 | reg("F");
	}

	// Runs the program, with a HALT after it, and gives A << 8 | F.
	private int afAfter(final int... program) throws ComputerException {
		poke(program.length, 0x76);
		load(program);
		runToHalt();
		return af();
	}

	@Test
	public void runsAProgramWithCallsStackAndExchanges() throws ComputerException {
		poke(0x17, 0x76, 0x76);
		poke(0x20, 0x19, 0xC9); // ADD HL,DE; RET
		poke(0x28, 0x2B, 0xC9); // DEC HL; RET
		load(0x31, 0x00, 0x10, 0x3E, 0x7F, 0xC6, 0x01, 0x21, 0x34, 0x12, 0x11, 0x78, 0x56, 0xEB,
				0xCD, 0x20, 0x00, 0xEF, 0xF5, 0xC1, 0xC3, 0x18, 0x00);
		runToHalt();
		assertEquals(0x18, cpu.getProgramCounter());
		assertEquals(0x80, reg("A"));
		assertEquals(0x84, reg("F"));
		assertEquals(0x8084, reg("BC"));
		assertEquals(0x1234, reg("DE"));
		assertEquals(0x68AB, reg("HL"));
		assertEquals(0x1000, reg("SP"));
	}

	@Test
	public void bitRotateShiftAndDecimalInstructions() throws ComputerException {
		poke(0x100, 0x12);
		// DAA, RLC B, SRA B, SET 7,B, BIT 0,B, RLCA, CPL, NEG, SCF, CCF, RLD
		load(0x3E, 0x15, 0xC6, 0x27, 0x27, 0x06, 0x81, 0xCB, 0x00, 0xCB, 0x28, 0xCB, 0xF8,
				0xCB, 0x40, 0x07, 0x2F, 0xED, 0x44, 0x37, 0x3F, 0x21, 0x00, 0x01, 0xED, 0x6F, 0x76);
		execute(3);
		assertEquals(0x42, reg("A"));
		runToHalt();
		assertEquals(0x81, reg("A"));
		assertEquals(0x84, reg("F"));
		assertEquals(0x8100, reg("BC"));
		assertEquals(0x25, mem[0x100]);
	}

	@Test
	public void cbShiftsTakeTheirOwnBitsIn() throws ComputerException {
		// SCF; LD A,0x81; then RLC, RRC, RL, RR, SLA, SRA, SLL, SRL on A.
		final int[] expected = { 0x0305, 0xC085, 0x0305, 0xC085, 0x0201, 0xC085, 0x0305, 0x4001 };
		for (int op = 0; op < 8; op++) {
			assertEquals("op " + op, expected[op], afAfter(0x37, 0x3E, 0x81, 0xCB, op << 3 | 7));
		}
	}

	@Test
	public void ldirCopiesOneByteAPerExecute() throws ComputerException {
		poke(0x100, 1, 2, 3);
		load(0x21, 0x00, 0x01, 0x11, 0x00, 0x02, 0x01, 0x03, 0x00, 0xED, 0xB0, 0x76);
		execute(3);
		for (int i = 0; i < 2; i++) {
			cpu.execute();
			assertTrue(cpu.blockMoveInProgress());
			assertEquals(9, cpu.getProgramCounter());
		}
		cpu.execute();
		assertFalse(cpu.blockMoveInProgress());
		assertEquals(11, cpu.getProgramCounter());
		assertEquals(0, reg("BC"));
		assertEquals(0x103, reg("HL"));
		assertEquals(0x203, reg("DE"));
		assertEquals(3, mem[0x202]);
	}

	@Test
	public void cpirEndsOnAMatchOrWhenBCRunsOut() throws ComputerException {
		poke(0x100, 1, 2, 3, 4);
		load(0x21, 0x00, 0x01, 0x01, 0x04, 0x00, 0x3E, 0x02, 0xED, 0xB1, 0x3E, 0x09, 0xED, 0xB1, 0x76);
		execute(5);
		assertFalse(cpu.blockMoveInProgress());
		assertEquals(10, cpu.getProgramCounter());
		assertEquals(0x102, reg("HL"));
		assertEquals(2, reg("BC"));
		assertEquals(0x46, reg("F"));
		runToHalt();
		assertEquals(0x104, reg("HL"));
		assertEquals(0, reg("BC"));
		assertEquals(0x02, reg("F"));
	}

	@Test
	public void inirAndOtdrMoveBytesThroughPortBC() throws ComputerException {
		poke(0x300, 0x11, 0x22);
		// LD HL,0x200; LD BC,0x0210; INIR; LD HL,0x301; LD BC,0x0220; OTDR
		load(0x21, 0x00, 0x02, 0x01, 0x10, 0x02, 0xED, 0xB2, 0x21, 0x01, 0x03, 0x01, 0x20, 0x02,
				0xED, 0xBB, 0x76);
		runToHalt();
		assertEquals(List.of(0x0210, 0x0110), portReads);
		assertEquals(0x5A, mem[0x201]);
		assertEquals(List.of(0x012022, 0x002011), portWrites);
		assertEquals(0x2FF, reg("HL"));
		assertEquals(0x42, reg("F") & 0x42);
	}

	@Test
	public void indexRegistersReachTheirDisplacedBytes() throws ComputerException {
		poke(0x2005, 0x33);
		// LD IX,0x102; LD (IX-2),0x41; INC (IX-2); RL (IX-2); BIT 0,(IX-2); SET 7,(IX-2);
		// LD IY,0x2000; LD A,(IY+5); LD IXL,0x02
		load(0xDD, 0x21, 0x02, 0x01, 0xDD, 0x36, 0xFE, 0x41, 0xDD, 0x34, 0xFE, 0xDD, 0xCB, 0xFE, 0x16,
				0xDD, 0xCB, 0xFE, 0x46, 0xDD, 0xCB, 0xFE, 0xFE, 0xFD, 0x21, 0x00, 0x20, 0xFD, 0x7E, 0x05,
				0xDD, 0x2E, 0x02, 0x76);
		runToHalt();
		assertEquals(0x84, mem[0x100]);
		assertEquals(0x54, reg("F"));
		assertEquals(0x33, reg("A"));
		assertEquals(0x0102, reg("IX"));
		assertEquals(0x2000, reg("IY"));
		assertEquals(33, cpu.getProgramCounter());
	}

	@Test
	public void laterOfTwoChainedPrefixesWins() throws ComputerException {
		// LD IX,0x1111; LD IY,0x2222; DD FD 23 (INC IY); HALT. Then with FD DD 23 (INC IX).
		load(0xDD, 0x21, 0x11, 0x11, 0xFD, 0x21, 0x22, 0x22, 0xDD, 0xFD, 0x23, 0x76);
		runToHalt();
		assertEquals(0x1111, reg("IX"));
		assertEquals(0x2223, reg("IY"));
		load(0xDD, 0x21, 0x11, 0x11, 0xFD, 0x21, 0x22, 0x22, 0xFD, 0xDD, 0x23, 0x76);
		runToHalt();
		assertEquals(0x1112, reg("IX"));
		assertEquals(0x2222, reg("IY"));
	}

	@Test
	public void portsGoThroughTheDevice() throws ComputerException {
		// LD A,0x12; OUT (0x34),A; IN A,(0x56); LD BC,0x0078; SCF; IN D,(C); OUT (C),A
		load(0x3E, 0x12, 0xD3, 0x34, 0xDB, 0x56, 0x01, 0x78, 0x00, 0x37, 0xED, 0x50, 0xED, 0x79,
				0x76);
		runToHalt();
		assertEquals(List.of(0x1256, 0x0078), portReads);
		assertEquals(List.of(0x123412, 0x00785A), portWrites);
		assertEquals(0x5A, reg("DE") >> 8);
		assertEquals(0x05, reg("F"));
	}

	@Test
	public void deviceThatSaysNoReadsFFAndTakesNoWrites() throws ComputerException {
		deviceAnswers = false;
		load(0xD3, 0x34, 0xDB, 0x56, 0x76);
		runToHalt();
		assertEquals(0xFF, reg("A"));
		assertTrue(portReads.isEmpty());
		assertTrue(portWrites.isEmpty());
	}

	@Test
	public void unimplementedOpcodeThrowsAndStepsBack() {
		load(0xED, 0x00);
		try {
			cpu.execute();
			fail();
		} catch (final ComputerException e) {
			assertEquals("Unimplemented opcode detected", e.getMessage());
		}
		assertEquals(1, cpu.getProgramCounter());
	}

	@Test
	public void unimplementedIndexedOpcodeLeavesPCOnThePrefix() throws ComputerException {
		load(0xDD, 0x21, 0x34, 0x12, 0xDD, 0x00);
		cpu.execute();
		try {
			cpu.execute();
			fail();
		} catch (final ComputerException e) {
			assertEquals(4, cpu.getProgramCounter());
		}
		assertEquals(0x1234, reg("IX"));
	}

	@Test
	public void nmiPushesPCAndRetnComesBack() throws ComputerException {
		poke(0x66, 0x3E, 0x99, 0xED, 0x45); // LD A,0x99; RETN
		load(0x31, 0x00, 0x10, 0x00);
		cpu.execute();
		cpu.setNMI();
		cpu.execute();
		assertEquals(0x68, cpu.getProgramCounter());
		assertEquals(0x99, reg("A"));
		assertEquals(3, mem[0x0FFE]);
		cpu.execute();
		assertEquals(3, cpu.getProgramCounter());
		assertEquals(0x1000, reg("SP"));
	}

	@Test
	public void nmiWaitsOneInstructionOnlyRightAfterEI() throws ComputerException {
		poke(0x66, 0x3E, 0x99, 0xED, 0x45);
		// LD SP,0x1000; EI; NOP; EI; NOP; NOP
		load(0x31, 0x00, 0x10, 0xFB, 0x00, 0xFB, 0x00, 0x00);
		execute(3);
		cpu.setNMI();
		cpu.execute();
		assertEquals(0x68, cpu.getProgramCounter());
		execute(2);
		cpu.setNMI();
		cpu.execute();
		assertEquals(7, cpu.getProgramCounter());
		cpu.execute();
		assertEquals(0x68, cpu.getProgramCounter());
	}

	@Test
	public void resetClearsRegistersHaltAndInterruptState() throws ComputerException {
		poke(0x50, 0xED, 0x57); // LD A,I
		// LD SP,0x1000; LD A,5; LD I,A; LD BC,0x1234; LD IX,0x4321; EXX; EX AF,AF'; EI; HALT
		load(0x31, 0x00, 0x10, 0x3E, 0x05, 0xED, 0x47, 0x01, 0x34, 0x12, 0xDD, 0x21, 0x21, 0x43,
				0xD9, 0x08, 0xFB, 0x76);
		runToHalt();
		cpu.reset();
		assertFalse(cpu.getHalt());
		for (final String name : new String[] { "A", "F", "BC", "DE", "HL", "BC_ALT", "DE_ALT",
				"HL_ALT", "A_ALT", "F_ALT", "IX", "IY", "SP", "PC" }) {
			assertEquals(name, 0, reg(name));
		}
		cpu.setProgramCounter(0x50);
		cpu.execute();
		assertEquals(0x0040, af());
	}

	@Test
	public void setMHzHoldsExecuteBackAndZeroRunsFlatOut() throws Exception {
		load();
		cpu.setMHz(1);
		final long start = System.currentTimeMillis();
		// 50000 NOPs are 200000 T-states, 200 ms at 1 MHz; the last execute() closes the interval.
		execute(50000);
		Thread.sleep(20);
		cpu.execute();
		assertTrue(System.currentTimeMillis() - start >= 150);
		cpu.setMHz(0);
		cpu.setTStates(123);
		cpu.execute();
		assertEquals(123, cpu.getTStates());
	}

	@Test
	public void stateIsReadAndSetByName() throws ComputerException {
		poke(0x10, 0x3E, 0x07, 0x76);
		load();
		cpu.setProgramCounter(0x10);
		runToHalt();
		assertEquals(7, reg("A"));
		assertEquals(0x12, cpu.getProgramCounter());
		assertEquals(-1, reg("R"));
	}

	@Test
	public void interruptAndRefreshRegisters() throws ComputerException {
		// LD A,0x80; LD I,A; LD A,0xFF; LD R,A; EI; IM 2; LD A,I; DI; LD A,R
		load(0x3E, 0x80, 0xED, 0x47, 0x3E, 0xFF, 0xED, 0x4F, 0xFB, 0xED, 0x5E, 0xED, 0x57, 0xF3,
				0xED, 0x5F, 0x76);
		execute(7);
		assertEquals(0x8084, af());
		cpu.execute();
		cpu.updateRefreshRegister();
		cpu.execute();
		assertEquals(0x8080, af());
	}

	@Test
	public void eightBitFlags() throws ComputerException {
		// ADD: half carry and overflow; SUB with a borrow; CP keeps A.
		assertEquals(0x8094, afAfter(0x3E, 0x7F, 0xC6, 0x01));
		assertEquals(0xF083, afAfter(0x3E, 0x10, 0xD6, 0x20));
		assertEquals(0x1083, afAfter(0x3E, 0x10, 0xFE, 0x20));
		// ADC and SBC take the carry in.
		assertEquals(0x0300, afAfter(0x37, 0x3E, 0x01, 0xCE, 0x01));
		assertEquals(0x0102, afAfter(0x37, 0x3E, 0x03, 0xDE, 0x01));
		// AND sets H; XOR and OR set parity.
		assertEquals(0x0314, afAfter(0x3E, 0x0F, 0xE6, 0x03));
		assertEquals(0x0A04, afAfter(0x3E, 0x0F, 0xEE, 0x05));
		assertEquals(0x0700, afAfter(0x3E, 0x03, 0xF6, 0x04));
		// INC and DEC keep C.
		assertEquals(0x0051, afAfter(0x37, 0x3E, 0xFF, 0x3C));
		assertEquals(0x7F17, afAfter(0x37, 0x3E, 0x80, 0x3D));
	}

	@Test
	public void daaAfterSubtractionAndOnCarry() throws ComputerException {
		assertEquals(0x1502, afAfter(0x3E, 0x42, 0xD6, 0x27, 0x27));
		assertEquals(0x0055, afAfter(0x3E, 0x99, 0xC6, 0x01, 0x27));
	}

	@Test
	public void sixteenBitAdcAndSbcFlags() throws ComputerException {
		// LD HL,0x7FFF; LD BC,1; ADC HL,BC
		load(0x21, 0xFF, 0x7F, 0x01, 0x01, 0x00, 0xED, 0x4A, 0x76);
		runToHalt();
		assertEquals(0x8000, reg("HL"));
		assertEquals(0x94, reg("F"));
		// LD HL,0; LD BC,1; SCF; SBC HL,BC; then OR A; SBC HL,HL
		load(0x21, 0x00, 0x00, 0x01, 0x01, 0x00, 0x37, 0xED, 0x42, 0x76, 0xB7, 0xED, 0x62, 0x76);
		runToHalt();
		assertEquals(0xFFFE, reg("HL"));
		assertEquals(0x93, reg("F"));
		cpu.setProgramCounter(10);
		execute(2);
		assertEquals(0, reg("HL"));
		assertEquals(0x42, reg("F"));
	}

	@Test
	public void conditionalJumpsCallsAndReturns() throws ComputerException {
		poke(0x18, 0x76);
		poke(0x30, 0xC0, 0x0E, 0x01, 0xC8); // RET NZ; LD C,1; RET Z
		poke(0x40, 0x76);
		// LD SP,0x1000; LD B,3; loop: INC A; DJNZ loop; CP 3; JR C,+2; JP NZ,0x40; CALL Z,0x30;
		// CALL NZ,0x40; JP Z,0x18
		load(0x31, 0x00, 0x10, 0x06, 0x03, 0x3C, 0x10, 0xFD, 0xFE, 0x03, 0x38, 0x02, 0xC2, 0x40,
				0x00, 0xCC, 0x30, 0x00, 0xC4, 0x40, 0x00, 0xCA, 0x18, 0x00);
		runToHalt();
		assertEquals(0x18, cpu.getProgramCounter());
		assertEquals(3, reg("A"));
		assertEquals(0x0001, reg("BC"));
		assertEquals(0x1000, reg("SP"));
	}

	@Test
	public void popAFRestoresTheFlags() throws ComputerException {
		// LD SP,0x1000; LD BC,0x34C5; PUSH BC; POP AF
		assertEquals(0x34C5, afAfter(0x31, 0x00, 0x10, 0x01, 0xC5, 0x34, 0xC5, 0xF1));
	}
}
