/*
 * Emulates a Z80 processor one instruction per execute() call: the opcode byte at PC is split into
 * the 2-3-3 bit fields partA, partB and partC, and nested switches route it to handlers that
 * mostly call into the register file, which holds PC, the flags, the stack and the ALU. The CB,
 * ED, DD and FD prefixes fetch another byte and dispatch again. DD and FD share one decoder by
 * copying IX or IY into the register file's reg_index and back. The current opcode and its fields
 * are instance fields shared by every decoder, so each handler reads whatever the most recent
 * fetch left there. Unless running at max speed, execute also counts T-states and sleeps to hold
 * the configured clock rate, and opcodes without a handler raise ComputerException after PC is
 * stepped back.
 */
package net.lornemex.microprocessor;

public final class Z80 {
	// Permanent memory for decomposing instructions' opcodes.
	private Z80RegisterFile registers;
	/**
	 * Memory that opcodes, operands and (HL) operands are read from and written to; the same
	 * object is also handed to the register file.
	 */
	private IMemory ram;
	/**
	 * I/O device passed to the register file, which carries out the IN and OUT instructions; this
	 * class only stores it.
	 */
	private IBaseDevice io;
	/**
	 * The opcode byte being decoded; prefix decoders overwrite it with the byte after the prefix,
	 * and decode8BitLoadFast and the indexed CB bit decoders switch on its whole value.
	 */
	private int instruction;
	/**
	 * Bits 7-6 of the current opcode; execute doesn't refresh it for unprefixed opcodes, and only
	 * the prefix decoders set it before switching on it.
	 */
	private int partA;
	/**
	 * Bits 5-3: depending on the group, the destination register, the operation, a condition, a
	 * restart number or a bit number.
	 */
	private int partB;
	/**
	 * Bits 2-0: usually the source register code or the column within a quarter of the opcode map.
	 */
	private int partC;
	/**
	 * Set when HALT runs and cleared at the start of every execute call, so getHalt reports only
	 * on the last instruction.
	 */
	private boolean halt;
	/**
	 * Simulated cycles counted in the current sampling interval; execute adds 4 per call, each
	 * prefix byte adds 4 more, and it is zeroed when an interval closes.
	 */
	private int tStates;
	/**
	 * Field lookups indexed by opcode 0-255, filled once in the constructor so each decode is
	 * three array reads instead of shifts and masks.
	 */
	private int[] instA = new int[256], instB = new int[256], instC = new int[256];

	// Variables to help simulate the T-States of the Z80.
	private final static long timeSlice = 100;
	/**
	 * Cycles per second at one megahertz, used to scale the argument of setMHz.
	 */
	private final static long oneMHz = 1000000;
	/**
	 * Length in milliseconds of each throttling interval; execute only checks the count and sleeps
	 * after this much real time has passed.
	 */
	private final static long sampleMS = 10;
	/**
	 * Wall-clock start of the current sampling interval, in System.currentTimeMillis units.
	 */
	private long time;
	/**
	 * T-states allowed per interval: 40000 at 4 MHz, from 4000 per millisecond times 10 ms.
	 */
	private long tStatesPerTimeSlice;
	/**
	 * T-states per millisecond, used to turn a surplus of cycles into a sleep length.
	 */
	private long tStatesPerMS;
	/**
	 * When true, execute skips all counting and sleeping.
	 */
	private boolean maxSpeed;

	/**
	 * Builds the register file over the same memory and I/O objects, fills the decode tables,
	 * opens the first timing interval at the current time and sets a 4 MHz clock.
	 */
	public Z80(final IMemory ram, final IBaseDevice io) {
		// Setup memory accesses.
		this.ram = ram;
		this.io = io;
		// Create the register file.
		registers = new Z80RegisterFile(ram, io);
		// Initialise the opcode decomposition maps.
		for (int i = 0; i < 256; i++) {
			// decode leaves its result in partA, partB and partC, so each value must be copied
			// into the tables before the next iteration overwrites them.
			decode(i);
			instA[i] = partA;
			instB[i] = partB;
			instC[i] = partC;
		}
		// Init Variables for simulating cpu speed.
		time = System.currentTimeMillis();
		// Starting at zero gives the first interval its whole cycle budget.
		tStates = 0;
		// CPU speed is 4MHz.
		setMHz(4);
	}

	public boolean blockMoveInProgress() {
		return registers.blockMoveInProgress();
	}

	/**
	 * Clears the halt flag, then hands every other part of the reset to the register file.
	 */
	public void reset() {
		halt = false;
		registers.reset();
	}

	/**
	 * Only raises the request; execute takes it at the start of its next call, or one call later
	 * if EIDIFlag was set by the previous instruction.
	 */
	public void setNMI() {
		registers.setNMI();
	}

	public boolean getHalt() {
		return this.halt;
	}

	// Functions for dealing with T-state counts.
	public int getTStates() {
		return tStates;
	}

	/**
	 * Replaces the count the throttle compares against, rather than adding to it; zero starts the
	 * interval budget afresh.
	 */
	public void setTStates(final int t) {
		tStates = t;
	}

	// This function sets up the variables needed to simulate the processors
	// speed.
	// If the passed parameter is non-positive then the speed returns to max.
	// Else the speed is set to the passed value in MHz.
	public void setMHz(int mhz) {
		// Example: setMHz(2) gives tStatesPerMS = 2 * 1000000 / 1000 = 2000 and
		// tStatesPerTimeSlice = 20000; the product is done in long because oneMHz is a long. A
		// value of 0 or less only switches on maxSpeed and leaves both per-ms and per-interval
		// counts as they were.
		if (mhz <= 0) {
			mhz = 4;
			maxSpeed = true;
		} else {
			// Derive the T-states per millisecond and per sampling interval.
			tStatesPerMS = mhz * oneMHz / 1000;
			tStatesPerTimeSlice = tStatesPerMS * sampleMS;
			maxSpeed = false;
		}
	}

	// Program Counter accessor functions.
	public int getProgramCounter() {
		return registers.reg_PC;
	}

	/**
	 * Writes PC with no masking; the next execute fetches from this address.
	 */
	public void setProgramCounter(final int pc) {
		registers.reg_PC = pc;
	}

	/**
	 * execute never calls this, so the caller decides when the refresh register advances.
	 */
	public void updateRefreshRegister() {
		registers.updateRefreshRegister();
	}

	// Used for outputting the current value of the asked for register
	// (pretty inefficient, don't use it in real code);
	public int getRegisterValue(final String name) {
		// Names must match exactly, including case; a null name throws NullPointerException from
		// equals.
		if (name.equals("BC")) {
			return registers.reg_BC;
		}
		if (name.equals("DE")) {
			return registers.reg_DE;
		}
		if (name.equals("HL")) {
			return registers.reg_HL;
		}
		if (name.equals("BC_ALT")) {
			return registers.reg_BC_ALT;
		}
		if (name.equals("DE_ALT")) {
			return registers.reg_DE_ALT;
		}
		if (name.equals("HL_ALT")) {
			return registers.reg_HL_ALT;
		}
		if (name.equals("IX")) {
			return registers.reg_IX;
		}
		if (name.equals("IY")) {
			return registers.reg_IY;
		}
		if (name.equals("SP")) {
			return registers.reg_SP;
		}
		if (name.equals("PC")) {
			return registers.reg_PC;
		}
		if (name.equals("A")) {
			return registers.reg_A;
		}
		if (name.equals("F")) {
			return registers.reg_F;
		}
		if (name.equals("A_ALT")) {
			return registers.reg_A_ALT;
		}
		if (name.equals("F_ALT")) {
			return registers.reg_F_ALT;
		}
		// Any name not listed, such as reg_index or a single 8-bit half like B, ends up here.
		return -1;
	}

	// Register codes as they appear in the opcode fields.
	private final int regCodeB = 0, regCodeC = 1, regCodeD = 2, regCodeE = 3;
	/**
	 * Codes 0-7 here and on the line above follow the order of the 3-bit register field in
	 * opcodes; 6 is M, the memory byte at HL, which decodeInC, decodeOutC and
	 * decode8BitLoadIndexed test for.
	 */
	private final int regCodeH = 4, regCodeL = 5, regCodeM = 6, regCodeA = 7;
	/**
	 * Pair codes follow bits 5-4 of the opcode, so code 2 stands for HL, IX or IY and code 3 for
	 * SP or AF depending on the instruction.
	 */
	private final int regCodeBC = 0, regCodeDE = 1, regCodeHL = 2, regCodeIX = 2,
			regCodeIY = 2, regCodeSP = 3, regCodeAF = 3;
	/**
	 * Opcode 0x76, which sits where LD (HL),(HL) would fall in the load block.
	 */
	private final static int HALT = 118;

	// Decomposes an instruction int code into three separate significant
	// integers.
	private final void decode(int instruction) {
		// Bits 2-0 of the opcode.
		partC = instruction & 0x07;
		// Example: 118 is 01 110 110, which gives partC 6, then partB 6, then partA 1.
		instruction = instruction >>> 3;
		// Bits 5-3 of the opcode.
		partB = instruction & 0x07;
		instruction = instruction >>> 3;
		// Bits 7-6 of the opcode.
		partA = instruction & 0x03;
	}

	// The main execute loop the command is fetched and decoded and as much
	// space as possible
	// in the actual decoding has been left. It is better to just do simple
	// conditional transfers
	// than calculating the destination address as indirection levels also waste
	// cycles.
	public void execute() throws ComputerException {
		// With throttling on, each call charges 4 T-states, and once more than sampleMS ms of real
		// time have passed it sleeps off any cycles beyond one interval's budget. Example at 4
		// MHz: a count of 48000 gives waste 8000 and delay 8000 / 4000 = 2 ms. The count then
		// restarts at zero for the new interval.
		if (!maxSpeed) {
			// Add fake time to the simulation counter
			tStates += 4;
			// Sort of get up to the right speed.
			final long t1 = System.currentTimeMillis();
			// Check if we need to do anything about our too fast time difference
			if (t1 - time > sampleMS) {
				// Make a new sampling interval.
				time = t1;
				// Check whether the simulated cycle count has run ahead
				if (tStates > tStatesPerTimeSlice) {
					// Work out how many milliseconds to delay by
					final long waste = tStates - tStatesPerTimeSlice;
					// Integer division: a surplus under one millisecond's worth, such as 3999 at 4
					// MHz, gives no sleep at all.
					final long delay = waste / tStatesPerMS;
					try {
						// An interrupted sleep only prints its stack trace; the instruction still
						// runs and the count is still reset.
						Thread.sleep(delay);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
				// Clear T-state count for next time period
				tStates = 0;
			}
		}
		// Will be set again if the program's HALT command is executed.
		halt = false;
		// Check for non-maskeble interrupt
		if (registers.NMI_FF) {
			// If there was an EI or DI on the previous opcode MUST wait 1
			if (registers.EIDIFlag) {
				// Deferring clears only EIDIFlag; NMI_FF stays set, so the interrupt is taken on
				// the following call.
				registers.EIDIFlag = false;
			} else {
				registers.NMI_FF = false;
				// IFF2 keeps the interrupt-enable state from before the NMI, the pushed return
				// address is the opcode that would have run next, and the fetch below then starts
				// at 0x66.
				registers.IFF2 = registers.IFF1;
				registers.push(registers.reg_PC);
				registers.reg_PC = 0x66;
			}
		}
		// EIDIFlag speaks only of the instruction just before this one.
		registers.EIDIFlag = false;
		// Pick out the next instruction
		instruction = ram.readByte(registers.reg_PC);
		// From here on PC points at the first operand byte or the next opcode; handlers read
		// operands at reg_PC and advance it themselves.
		registers.incPC();
		// Saves variable accesses
		try {
			// The comparisons pick the quarter that partA would give: 0-63 miscellaneous, 64-127
			// register loads and HALT, 128-191 accumulator arithmetic, 192-255 jumps, calls, stack
			// operations and prefixes.
			if (instruction < 128) {
				if (instruction < 64) {
					partB = instB[instruction];
					partC = instC[instruction];
					// Decode lower quick branches.
					decodeLowerInstructions();
				} else {
					// The load block switches on the whole opcode, so partB and partC are not
					// refreshed for it.
					decode8BitLoadFast();
				}
			} else {
				if (instruction < 192) {
					partB = instB[instruction];
					partC = instC[instruction];
					decode8BitMaths();
				} else {
					partB = instB[instruction];
					partC = instC[instruction];
					// Decode the upper operations
					decodeUpperInstructions();
				}
			}
		} catch (final ComputerException e) {
			// Steps PC back once before passing the error on, so after an unprefixed opcode it
			// points at the opcode that failed; prefix decoders may also step it back before the
			// error arrives here.
			registers.decPC();
			throw e;
		}
	}

	// This is a pretty long-winded function as the entire program flow for the
	// decoding of
	// these instruction opcodes is spent inside this function. No return
	// statements are needed
	// from the calling functions as they all return from their calling function
	// upon return
	// from the called method.
	private void decodeLowerInstructions() throws ComputerException {
		// partC picks a column of opcodes 0x00-0x3F, and for INC r and DEC r partB names the
		// register: 0x3C is 00 111 100, so partC 4 and partB 7 increment register code 7.
		try {
			switch (partC) {
			case 0:
				specialBlock1();
				break;
			case 1:
				decode16BitLdAdd();
				break;
			case 2:
				decodeIndirectLoads();
				break;
			case 3:
				decode16BitIncDec();
				break;
			case 4:
				// The ALU computes the new value from the old one and it is written back under the
				// same register code; code 6 is passed to the register file as is.
				registers.set8BitRegister(registers.ALU8BitInc(registers
						.get8BitRegister(partB)), partB);
				break;
			case 5:
				registers.set8BitRegister(registers.ALU8BitDec(registers
						.get8BitRegister(partB)), partB);
				break;
			case 6:
				load8BitImmediate();
				break;
			case 7:
				logicBlock1();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * Column 7 of the low quarter, 0x07 to 0x3F in steps of 8; partB picks the operation, e.g.
	 * 0x27 is 00 100 111, partB 4, DAA.
	 */
	private void logicBlock1() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				registers.RLCA();
				break;
			case 1:
				registers.RRCA();
				break;
			case 2:
				registers.RLA();
				break;
			case 3:
				registers.RRA();
				break;
			case 4:
				registers.DAA();
				break;
			case 5:
				registers.CPL();
				break;
			case 6:
				registers.SCF();
				break;
			case 7:
				registers.CCF();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * partB 0-3 are NOP, EX AF,AF', DJNZ and the unconditional relative jump; 4-7 are relative
	 * jumps on NZ, Z, NC and C.
	 */
	private void specialBlock1() {
		switch (partB) {
		case 0:
			// NOP
			break;
		case 1:
			registers.EXAFAF();
			break;
		case 2:
			registers.djnz();
			break;
		case 3:
			registers.relativeJump();
			break;
		case 4:
			if (!registers.getZ()) {
				registers.relativeJump();
			} else {
				// Not taken: skip the one-byte displacement so the next fetch lands on the
				// following opcode.
				registers.incPC();
			}
			break;
		case 5:
			if (registers.getZ()) {
				registers.relativeJump();
			} else {
				registers.incPC();
			}
			break;
		case 6:
			if (!registers.getC()) {
				registers.relativeJump();
			} else {
				registers.incPC();
			}
			break;
		case 7:
			if (registers.getC()) {
				registers.relativeJump();
			} else {
				registers.incPC();
			}
			break;
		}
	}

	private void load8BitImmediate() {
		// The operand byte follows the opcode, so it is read at reg_PC and PC is moved past it;
		// e.g. 0x3E 0x05 is partB 7 and stores 5 under register code 7.
		registers.set8BitRegister(ram.readByte(registers.reg_PC), partB);
		registers.incPC();
	}

	/**
	 * Bits 2-1 of partB are the pair code and bit 0 picks increment or decrement. Example: 0x2B is
	 * 00 101 011, partB 5, so pair 2 with bit 0 set, a decrement of HL.
	 */
	private void decode16BitIncDec() {
		final int reg = (partB & 6) >>> 1;
		switch (partB & 1) {
		case 0:
			registers.set16BitRegister(registers.ALU16BitInc(registers
					.get16BitRegister(reg)), reg);
			break;
		case 1:
			registers.set16BitRegister(registers.ALU16BitDec(registers
					.get16BitRegister(reg)), reg);
			break;
		}
	}

	/**
	 * partB is split as in decode16BitIncDec. Bit 0 clear loads the 16-bit operand at PC into the
	 * pair and skips its two bytes, e.g. 0x21 loads pair 2; bit 0 set adds the pair through the
	 * ALU and writes the sum to HL, e.g. 0x19 (partB 3) adds pair 1.
	 */
	private void decode16BitLdAdd() {
		final int reg = (partB & 6) >>> 1;
		switch (partB & 1) {
		case 0:
			registers.set16BitRegister(ram.readWord(registers.reg_PC), reg);
			registers.inc2PC();
			break;
		case 1:
			registers.set16BitRegister(registers.ALU16BitAdd(registers
					.get16BitRegister(reg)), regCodeHL);
			break;
		}
	}

	/**
	 * partB 0-3 move A to or from the byte at BC or DE; 4-7 take a 16-bit address read at PC,
	 * moving HL as a word (4 and 5) or A as a byte (6 and 7), then skip the two address bytes.
	 */
	private void decodeIndirectLoads() {
		switch (partB) {
		case 0:
			ram.writeByte(registers.reg_BC, registers.reg_A);
			break;
		case 1:
			registers.reg_A = ram.readByte(registers.reg_BC);
			break;
		case 2:
			ram.writeByte(registers.reg_DE, registers.reg_A);
			break;
		case 3:
			registers.reg_A = ram.readByte(registers.reg_DE);
			break;
		case 4:
			ram.writeWord(ram.readWord(registers.reg_PC), registers.reg_HL);
			registers.inc2PC();
			break;
		case 5:
			registers.reg_HL = ram.readWord(ram.readWord(registers.reg_PC));
			registers.inc2PC();
			break;
		case 6:
			ram.writeByte(ram.readWord(registers.reg_PC), registers.reg_A);
			registers.inc2PC();
			break;
		case 7:
			registers.reg_A = ram.readByte(ram.readWord(registers.reg_PC));
			registers.inc2PC();
			break;
		}
	}

	/**
	 * Generic form of the 64-127 loads, with partC as source and partB as destination, and HALT
	 * caught first by its whole opcode.
	 */
	private void decode8BitLoad() {
		// Take care of the halt of the processor.
		if (instruction == HALT) {
			// Break out of this call sequence
			System.out.println("Program HALT");
			// PC goes back onto the HALT opcode, so each later execute fetches it again and halts
			// again until something else moves PC.
			registers.decPC();
			this.halt = true;
		} else {
			// Copies the desired register into another.
			registers.set8BitRegister(registers.get8BitRegister(partC), partB);
		}
	}

	/**
	 * Handles 0x40-0x7F by full opcode, writing straight into the packed pairs: B, D and H are the
	 * high bytes of BC, DE and HL, and C, E and L the low ones. Each case keeps the half not being
	 * written and ORs in the source byte shifted into place. Example: 71 with BC 0x1234 and A 0x3C
	 * gives 0x34 | 0x3C00 = 0x3C34.
	 */
	private void decode8BitLoadFast() {
		switch (instruction) {
		// A register loaded into itself, as here, rebuilds its pair from both its own halves and
		// so leaves it unchanged.
		case 64:
			registers.reg_BC = (registers.reg_BC & 0xFF)
					| (registers.reg_BC & 0xFF00);
			break;
		case 65:
			registers.reg_BC = (registers.reg_BC & 0xFF)
					| ((registers.reg_BC & 0xFF) << 8);
			break;
		case 66:
			registers.reg_BC = (registers.reg_BC & 0xFF)
					| (registers.reg_DE & 0xFF00);
			break;
		case 67:
			registers.reg_BC = (registers.reg_BC & 0xFF)
					| ((registers.reg_DE & 0xFF) << 8);
			break;
		case 68:
			registers.reg_BC = (registers.reg_BC & 0xFF)
					| (registers.reg_HL & 0xFF00);
			break;
		case 69:
			registers.reg_BC = (registers.reg_BC & 0xFF)
					| ((registers.reg_HL & 0xFF) << 8);
			break;
		// The source is the memory byte at HL, shifted into the high half.
		case 70:
			registers.reg_BC = (registers.reg_BC & 0xFF)
					| (ram.readByte(registers.reg_HL) << 8);
			break;
		case 71:
			registers.reg_BC = (registers.reg_BC & 0xFF)
					| (registers.reg_A << 8);
			break;
		// From here to 79 the destination is C, so the high byte is kept and sources taken from a
		// high half are shifted down by 8.
		case 72:
			registers.reg_BC = (registers.reg_BC & 0xFF00)
					| ((registers.reg_BC & 0xFF00) >> 8);
			break;
		case 73:
			registers.reg_BC = (registers.reg_BC & 0xFF00)
					| (registers.reg_BC & 0xFF);
			break;
		case 74:
			registers.reg_BC = (registers.reg_BC & 0xFF00)
					| ((registers.reg_DE & 0xFF00) >> 8);
			break;
		case 75:
			registers.reg_BC = (registers.reg_BC & 0xFF00)
					| (registers.reg_DE & 0xFF);
			break;
		case 76:
			registers.reg_BC = (registers.reg_BC & 0xFF00)
					| ((registers.reg_HL & 0xFF00) >> 8);
			break;
		case 77:
			registers.reg_BC = (registers.reg_BC & 0xFF00)
					| (registers.reg_HL & 0xFF);
			break;
		case 78:
			registers.reg_BC = (registers.reg_BC & 0xFF00)
					| ram.readByte(registers.reg_HL);
			break;
		case 79:
			registers.reg_BC = (registers.reg_BC & 0xFF00) | registers.reg_A;
			break;
		// 80-95 repeat the same pattern for D and E inside DE.
		case 80:
			registers.reg_DE = (registers.reg_DE & 0xFF)
					| (registers.reg_BC & 0xFF00);
			break;
		case 81:
			registers.reg_DE = (registers.reg_DE & 0xFF)
					| ((registers.reg_BC & 0xFF) << 8);
			break;
		case 82:
			registers.reg_DE = (registers.reg_DE & 0xFF)
					| (registers.reg_DE & 0xFF00);
			break;
		case 83:
			registers.reg_DE = (registers.reg_DE & 0xFF)
					| ((registers.reg_DE & 0xFF) << 8);
			break;
		case 84:
			registers.reg_DE = (registers.reg_DE & 0xFF)
					| (registers.reg_HL & 0xFF00);
			break;
		case 85:
			registers.reg_DE = (registers.reg_DE & 0xFF)
					| ((registers.reg_HL & 0xFF) << 8);
			break;
		case 86:
			registers.reg_DE = (registers.reg_DE & 0xFF)
					| (ram.readByte(registers.reg_HL) << 8);
			break;
		case 87:
			registers.reg_DE = (registers.reg_DE & 0xFF)
					| (registers.reg_A << 8);
			break;
		case 88:
			registers.reg_DE = (registers.reg_DE & 0xFF00)
					| ((registers.reg_BC & 0xFF00) >> 8);
			break;
		case 89:
			registers.reg_DE = (registers.reg_DE & 0xFF00)
					| (registers.reg_BC & 0xFF);
			break;
		case 90:
			registers.reg_DE = (registers.reg_DE & 0xFF00)
					| ((registers.reg_DE & 0xFF00) >> 8);
			break;
		case 91:
			registers.reg_DE = (registers.reg_DE & 0xFF00)
					| (registers.reg_DE & 0xFF);
			break;
		case 92:
			registers.reg_DE = (registers.reg_DE & 0xFF00)
					| ((registers.reg_HL & 0xFF00) >> 8);
			break;
		case 93:
			registers.reg_DE = (registers.reg_DE & 0xFF00)
					| (registers.reg_HL & 0xFF);
			break;
		case 94:
			registers.reg_DE = (registers.reg_DE & 0xFF00)
					| ram.readByte(registers.reg_HL);
			break;
		case 95:
			registers.reg_DE = (registers.reg_DE & 0xFF00) | registers.reg_A;
			break;
		// 96-111 do the same for H and L; in 102 and 110 memory is read at the HL value from
		// before the write.
		case 96:
			registers.reg_HL = (registers.reg_HL & 0xFF)
					| (registers.reg_BC & 0xFF00);
			break;
		case 97:
			registers.reg_HL = (registers.reg_HL & 0xFF)
					| ((registers.reg_BC & 0xFF) << 8);
			break;
		case 98:
			registers.reg_HL = (registers.reg_HL & 0xFF)
					| (registers.reg_DE & 0xFF00);
			break;
		case 99:
			registers.reg_HL = (registers.reg_HL & 0xFF)
					| ((registers.reg_DE & 0xFF) << 8);
			break;
		case 100:
			registers.reg_HL = (registers.reg_HL & 0xFF)
					| (registers.reg_HL & 0xFF00);
			break;
		case 101:
			registers.reg_HL = (registers.reg_HL & 0xFF)
					| ((registers.reg_HL & 0xFF) << 8);
			break;
		case 102:
			registers.reg_HL = (registers.reg_HL & 0xFF)
					| (ram.readByte(registers.reg_HL) << 8);
			break;
		case 103:
			registers.reg_HL = (registers.reg_HL & 0xFF)
					| (registers.reg_A << 8);
			break;
		case 104:
			registers.reg_HL = (registers.reg_HL & 0xFF00)
					| ((registers.reg_BC & 0xFF00) >> 8);
			break;
		case 105:
			registers.reg_HL = (registers.reg_HL & 0xFF00)
					| (registers.reg_BC & 0xFF);
			break;
		case 106:
			registers.reg_HL = (registers.reg_HL & 0xFF00)
					| ((registers.reg_DE & 0xFF00) >> 8);
			break;
		case 107:
			registers.reg_HL = (registers.reg_HL & 0xFF00)
					| (registers.reg_DE & 0xFF);
			break;
		case 108:
			registers.reg_HL = (registers.reg_HL & 0xFF00)
					| ((registers.reg_HL & 0xFF00) >> 8);
			break;
		case 109:
			registers.reg_HL = (registers.reg_HL & 0xFF00)
					| (registers.reg_HL & 0xFF);
			break;
		case 110:
			registers.reg_HL = (registers.reg_HL & 0xFF00)
					| ram.readByte(registers.reg_HL);
			break;
		case 111:
			registers.reg_HL = (registers.reg_HL & 0xFF00) | registers.reg_A;
			break;
		// 112-119 store a byte into memory at HL, with 118 taken by HALT; a high half is shifted
		// down to a byte first.
		case 112:
			ram.writeByte(registers.reg_HL,
					(registers.reg_BC & 0xFF00) >> 8);
			break;
		case 113:
			ram.writeByte(registers.reg_HL, registers.reg_BC & 0xFF);
			break;
		case 114:
			ram.writeByte(registers.reg_HL,
					(registers.reg_DE & 0xFF00) >> 8);
			break;
		case 115:
			ram.writeByte(registers.reg_HL, registers.reg_DE & 0xFF);
			break;
		case 116:
			ram.writeByte(registers.reg_HL,
					(registers.reg_HL & 0xFF00) >> 8);
			break;
		case 117:
			ram.writeByte(registers.reg_HL, registers.reg_HL & 0xFF);
			break;
		case HALT:
			// Take care of the HALT
			System.out.println("Program HALT");
			registers.decPC();
			this.halt = true;
			break;
		case 119:
			ram.writeByte(registers.reg_HL, registers.reg_A);
			break;
		// 120-127 load A from each source, extracting the byte from its pair.
		case 120:
			registers.reg_A = (registers.reg_BC & 0xFF00) >> 8;
			break;
		case 121:
			registers.reg_A = registers.reg_BC & 0xFF;
			break;
		case 122:
			registers.reg_A = (registers.reg_DE & 0xFF00) >> 8;
			break;
		case 123:
			registers.reg_A = registers.reg_DE & 0xFF;
			break;
		case 124:
			registers.reg_A = (registers.reg_HL & 0xFF00) >> 8;
			break;
		case 125:
			registers.reg_A = registers.reg_HL & 0xFF;
			break;
		case 126:
			registers.reg_A = ram.readByte(registers.reg_HL);
			break;
		case 127:
			// LD A,A leaves A unchanged.
			registers.reg_A = registers.reg_A;
			break;
		}
	}

	// Decodes and executes all 8-bit arithmetic operations.
	private void add8Bit() {
		// Each of these helpers reads the register code in partC and hands its value to the ALU,
		// which combines it with A; e.g. 0x80 is 10 000 000, ADD with register code 0.
		registers.ALU8BitAdd(registers.get8BitRegister(partC));
	}

	private void adc8Bit() {
		registers.ALU8BitAdc(registers.get8BitRegister(partC));
	}

	private void sub8Bit() {
		registers.ALU8BitSub(registers.get8BitRegister(partC));
	}

	private void sbc8Bit() {
		registers.ALU8BitSbc(registers.get8BitRegister(partC));
	}

	private void and8Bit() {
		registers.ALU8BitAnd(registers.get8BitRegister(partC));
	}

	private void or8Bit() {
		registers.ALU8BitOr(registers.get8BitRegister(partC));
	}

	private void xor8Bit() {
		registers.ALU8BitXor(registers.get8BitRegister(partC));
	}

	private void cp8Bit() {
		registers.ALU8BitCp(registers.get8BitRegister(partC));
	}

	/**
	 * partB orders the operations as ADD, ADC, SUB, SBC, AND, XOR, OR and CP, so 5 goes to XOR and
	 * 6 to OR. Example: 0xB8 is 10 111 000, partB 7 and partC 0, a compare with register code 0.
	 */
	private void decode8BitMaths() {
		switch (partB) {
		case 0:
			add8Bit();
			break;
		case 1:
			adc8Bit();
			break;
		case 2:
			sub8Bit();
			break;
		case 3:
			sbc8Bit();
			break;
		case 4:
			and8Bit();
			break;
		case 5:
			xor8Bit();
			break;
		case 6:
			or8Bit();
			break;
		case 7:
			cp8Bit();
			break;
		}
	}

	// Opcodes 0xC0-0xFF, split on their low three bits.
	private void decodeUpperInstructions() throws ComputerException {
		switch (partC) {
		case 0:
			decodeRET();
			break;
		case 1:
			decodeGeneralBlock1();
			break;
		case 2:
			decodeJP();
			break;
		case 3:
			decodeGeneralBlock3();
			break;
		case 4:
			decodeCALL();
			break;
		case 5:
			decodeGeneralBlock5();
			break;
		case 6:
			decodeImmediate8BitMath();
			break;
		case 7:
			// partB is the restart number 0-7 straight from bits 5-3; 0xFF gives 7.
			registers.rst(partB);
			break;
		}
	}

	/**
	 * Same operation order as decode8BitMaths, but the operand is the byte after the opcode, read
	 * at PC and then skipped; e.g. 0xFE 0x10 compares A with 16.
	 */
	private void decodeImmediate8BitMath() {
		switch (partB) {
		case 0:
			registers.ALU8BitAdd(ram.readByte(registers.reg_PC));
			registers.incPC();
			break;
		case 1:
			registers.ALU8BitAdc(ram.readByte(registers.reg_PC));
			registers.incPC();

			break;
		case 2:
			registers.ALU8BitSub(ram.readByte(registers.reg_PC));
			registers.incPC();

			break;
		case 3:
			registers.ALU8BitSbc(ram.readByte(registers.reg_PC));
			registers.incPC();

			break;
		case 4:
			registers.ALU8BitAnd(ram.readByte(registers.reg_PC));
			registers.incPC();

			break;
		case 5:
			registers.ALU8BitXor(ram.readByte(registers.reg_PC));
			registers.incPC();
			break;
		case 6:
			registers.ALU8BitOr(ram.readByte(registers.reg_PC));
			registers.incPC();
			break;
		case 7:
			registers.ALU8BitCp(ram.readByte(registers.reg_PC));
			registers.incPC();
			break;
		}
	}

	/**
	 * Column 1 of the top quarter: even partB pops the pair coded partB / 2 (0xF1 pops code 3,
	 * AF), odd partB is RET, EXX, JP (HL) or LD SP,HL.
	 */
	private void decodeGeneralBlock1() {
		switch (partB) {
		case 0:
			registers.pop((byte) regCodeBC);
			break;
		case 1:
			registers.ret();
			break;
		case 2:
			registers.pop((byte) regCodeDE);
			break;
		case 3:
			registers.EXX();
			break;
		case 4:
			registers.pop((byte) regCodeHL);
			break;
		case 5:
			registers.JPHL();
			break;
		case 6:
			registers.pop((byte) regCodeAF);
			break;
		case 7:
			registers.LDSPHL();
			break;
		}
	}

	/**
	 * Column 3 of the top quarter: JP nn, the CB prefix, OUT (n),A, IN A,(n), EX (SP),HL, EX
	 * DE,HL, DI and EI; 0xCB has partB 1 and so reaches extendedCB.
	 */
	private void decodeGeneralBlock3() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				registers.jp();
				break;
			case 1:
				extendedCB();
				break;
			case 2:
				registers.outNA();
				break;
			case 3:
				registers.inAN();
				break;
			case 4:
				registers.EXSPHL();
				break;
			case 5:
				registers.EXDEHL();
				break;
			case 6:
				registers.DI();
				break;
			case 7:
				registers.EI();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * Even partB pushes a pair (0xC5 BC up to 0xF5 AF); odd partB is CALL nn or a prefix, since
	 * 0xDD has partB 3, 0xED partB 5 and 0xFD partB 7.
	 */
	private void decodeGeneralBlock5() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				// The byte cast selects the overload taking a register code; without it the call
				// would go to push(int), which execute uses to push the value of reg_PC.
				registers.push((byte) regCodeBC);
				break;
			case 1:
				registers.call();
				break;
			case 2:
				registers.push((byte) regCodeDE);
				break;
			case 3:
				extendedDD();
				break;
			case 4:
				registers.push((byte) regCodeHL);
				break;
			case 5:
				extendedED();
				break;
			case 6:
				registers.push((byte) regCodeAF);
				break;
			case 7:
				extendedFD();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * partB pairs each flag test with its negation: 0 and 1 NZ and Z, 2 and 3 NC and C, 4 and 5 on
	 * the P/V flag, 6 and 7 on the sign flag. Example: 0xC8 is 11 001 000, partB 1, so the return
	 * happens when Z is set.
	 */
	private void decodeRET() {
		// The condition is evaluated here, negated where needed, and passed to
		// the register file.
		switch (partB) {
		case 0:
			registers.ret(!registers.getZ());
			break;
		case 1:
			registers.ret(registers.getZ());
			break;
		case 2:
			registers.ret(!registers.getC());
			break;
		case 3:
			registers.ret(registers.getC());
			break;
		case 4:
			registers.ret(!registers.getPV());
			break;
		case 5:
			registers.ret(registers.getPV());
			break;
		case 6:
			registers.ret(!registers.getS());
			break;
		case 7:
			registers.ret(registers.getS());
			break;
		}
	}

	/**
	 * Conditions follow the same partB order as decodeRET; e.g. 0xDC is 11 011 100, partB 3, so
	 * the call is taken when carry is set.
	 */
	private void decodeCALL() {
		// The register file takes in a boolean telling it whether the call
		// should be taken, as with JP and RET.
		switch (partB) {
		case 0:
			registers.call(!registers.getZ());
			break;
		case 1:
			registers.call(registers.getZ());
			break;
		case 2:
			registers.call(!registers.getC());
			break;
		case 3:
			registers.call(registers.getC());
			break;
		case 4:
			registers.call(!registers.getPV());
			break;
		case 5:
			registers.call(registers.getPV());
			break;
		case 6:
			registers.call(!registers.getS());
			break;
		case 7:
			registers.call(registers.getS());
			break;
		}
	}

	/**
	 * Same condition order again; e.g. 0xFA is 11 111 010, partB 7, so the jump is taken when the
	 * sign flag is set.
	 */
	private void decodeJP() {
		switch (partB) {
		case 0:
			registers.jp(!registers.getZ());
			break;
		case 1:
			registers.jp(registers.getZ());
			break;
		case 2:
			registers.jp(!registers.getC());
			break;
		case 3:
			registers.jp(registers.getC());
			break;
		case 4:
			registers.jp(!registers.getPV());
			break;
		case 5:
			registers.jp(registers.getPV());
			break;
		case 6:
			registers.jp(!registers.getS());
			break;
		case 7:
			registers.jp(registers.getS());
			break;
		}
	}

	/**
	 * Charges 4 more T-states, fetches the byte after 0xCB and reloads all three fields, because
	 * partA is the group here: 0 rotates and shifts, 1 BIT, 2 RES, 3 SET. Example: CB 7E is 01 111
	 * 110, bit 7 of register code 6.
	 */
	private void extendedCB() throws ComputerException {
		tStates += 4;
		instruction = ram.readByte(registers.reg_PC);
		registers.incPC();
		// New opcode variables.
		partA = instA[instruction];
		partB = instB[instruction];
		partC = instC[instruction];
		try {
			switch (this.partA) {
			case 0:
				decodeCBShifts();
				break;
			case 1:
				decodeCBBitTest();
				break;
			case 2:
				decodeCBBitReset();
				break;
			case 3:
				decodeCBBitSet();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	// Bottom bits identify the register to use.
	private void decodeCBShifts() throws ComputerException {
		// partB picks RLC, RRC, RL, RR, SLA, SRA, SLL or SRL; e.g. CB 38 is 00 111 000, SRL on
		// register code 0.
		switch (this.partB) {
		case 0:
			registers.shiftRLC(partC);
			break;
		case 1:
			registers.shiftRRC(partC);
			break;
		case 2:
			registers.shiftRL(partC);
			break;
		case 3:
			registers.shiftRR(partC);
			break;
		case 4:
			registers.shiftSLA(partC);
			break;
		case 5:
			registers.shiftSRA(partC);
			break;
		case 6:
			registers.shiftSLL(partC);
			break;
		case 7:
			registers.shiftSRL(partC);
			break;
		}
	}

	/**
	 * The register code goes first and the bit number second, for the test, reset and set helpers
	 * alike.
	 */
	private void decodeCBBitTest() {
		registers.testBit(partC, partB);
	}

	private void decodeCBBitReset() {
		registers.resetBit(partC, partB);
	}

	private void decodeCBBitSet() {
		registers.setBit(partC, partB);
	}

	// Decodes the ED-prefixed instructions.
	private void extendedED() throws ComputerException {
		// Only groups 1 (0x40-0x7F) and 2 (0x80-0xBF) of the second byte are decoded; groups 0 and
		// 3 throw at once, with PC already advanced past both bytes.
		tStates += 4;
		instruction = ram.readByte(registers.reg_PC);
		registers.incPC();
		// Get the next instructions decomposition.
		partA = instA[instruction];
		partB = instB[instruction];
		partC = instC[instruction];
		try {
			switch (partA) {
			case 0:
				// A group-0 byte such as ED 00 lands here.
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				decodeEDMiddleLower();
				break;
			case 2:
				decodeEDMiddleUpper();
				break;
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * For ED 40-7F partC picks the column and partB the row; e.g. ED 78 is 01 111 000, column 0
	 * and row 7, an input into register code 7.
	 */
	private void decodeEDMiddleLower() throws ComputerException {
		try {
			switch (partC) {
			case 0:
				decodeInC();
				break;
			case 1:
				decodeOutC();
				break;
			case 2:
				decode16BitADCSBC();
				break;
			case 3:
				decode16BitIndirectLoad();
				break;
			case 4:
				decodeEDVarious4();
				break;
			case 5:
				decodeEDVarious5();
				break;
			case 6:
				decodeEDVarious6();
				break;
			case 7:
				decodeEDVarious7();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * For ED 80-BF only columns 0-3 have handlers, and those accept only rows 4-7, so ED A0 to ED
	 * BB. Example: ED B0 is 10 110 000, column 0 and row 6, LDIR.
	 */
	private void decodeEDMiddleUpper() throws ComputerException {
		try {
			switch (partC) {
			case 0:
				decodeEDBlockMove();
				break;
			case 1:
				decodeEDBlockCompare();
				break;
			case 2:
				decodeEDBlockIN();
				break;
			case 3:
				decodeEDBlockOUT();
				break;
			case 4:
				throw new ComputerException("Unimplemented opcode detected");
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				throw new ComputerException("Unimplemented opcode detected");
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}

	}

	// Decodes the input to a register.
	private void decodeInC() throws ComputerException {
		// The undocumented form with partB == 6 is not supported.
		if (partB == regCodeM) {
			throw new ComputerException("Unimplemented opcode detected");
		}
		registers.inC(partB);
	}

	// Decodes the output to the register
	private void decodeOutC() throws ComputerException {
		// Row 6 is refused for output as well, e.g. ED 71.
		if (partB == regCodeM) {
			throw new ComputerException("Unimplemented opcode detected");
		}
		registers.outC(partB);
	}

	// Decodes 16 bit add's with carry and subtract's with carry.
	private void decode16BitADCSBC() {
		// even = subtraction.
		switch (partB) {
		// Example: ED 52 is 01 010 010, partB 2, so SBC with pair DE; ED 7A is partB 7, ADC with
		// pair SP.
		case 0:
			registers.ALU16BitSBC(regCodeBC);
			break;
		case 1:
			registers.ALU16BitADC(regCodeBC);
			break;
		case 2:
			registers.ALU16BitSBC(regCodeDE);
			break;
		case 3:
			registers.ALU16BitADC(regCodeDE);
			break;
		case 4:
			registers.ALU16BitSBC(regCodeHL);
			break;
		case 5:
			registers.ALU16BitADC(regCodeHL);
			break;
		case 6:
			registers.ALU16BitSBC(regCodeSP);
			break;
		case 7:
			registers.ALU16BitADC(regCodeSP);
			break;
		}
	}

	// Handles 16-bit loads to and from an absolute address.
	private void decode16BitIndirectLoad() {
		// Split as in decode16BitLdAdd: bits 2-1 give the pair and bit 0 the direction. ED 43
		// (partB 0) goes to LDnnnnRegInd16Bit with pair 0 and ED 7B (partB 7) to LDRegnnnnInd16Bit
		// with pair 3; this method reads no operand and leaves PC alone.
		final int reg = (partB & 6) >>> 1;
		switch (partB & 1) {
		case 0:
			registers.LDnnnnRegInd16Bit(reg);
			break;
		case 1:
			registers.LDRegnnnnInd16Bit(reg);
			break;
		}
	}

	/**
	 * Row 4 is the single increment step, 5 the single decrement, 6 and 7 their repeating forms,
	 * and rows 0-3 throw; the compare, IN and OUT block decoders below use the same row order.
	 */
	private void decodeEDBlockMove() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				registers.LDI();
				break;
			case 5:
				registers.LDD();
				break;
			case 6:
				registers.LDIR();
				break;
			case 7:
				registers.LDDR();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * ED A1, A9, B1 and B9 in the row order of decodeEDBlockMove.
	 */
	private void decodeEDBlockCompare() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				registers.CPI();
				break;
			case 5:
				registers.CPD();
				break;
			case 6:
				registers.CPIR();
				break;
			case 7:
				registers.CPDR();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * ED A2, AA, B2 and BA in the same row order.
	 */
	private void decodeEDBlockIN() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				registers.INI();
				break;
			case 5:
				registers.IND();
				break;
			case 6:
				registers.INIR();
				break;
			case 7:
				registers.INDR();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * ED A3, AB, B3 and BB in the same row order.
	 */
	private void decodeEDBlockOUT() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				registers.OUTI();
				break;
			case 5:
				registers.OUTD();
				break;
			case 6:
				registers.OTIR();
				break;
			case 7:
				registers.OTDR();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	// Decode various 4's,5's,6's and 7's
	private void decodeEDVarious4() throws ComputerException {
		// Only ED 44, row 0, is accepted; every other row of this column throws.
		try {
			switch (partB) {
			case 0:
				registers.NEG();
				break;
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				throw new ComputerException("Unimplemented opcode detected");
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				throw new ComputerException("Unimplemented opcode detected");
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * ED 45 is row 0 and ED 4D row 1; the rest throw.
	 */
	private void decodeEDVarious5() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				registers.retn();
				break;
			case 1:
				registers.reti();
				break;
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				throw new ComputerException("Unimplemented opcode detected");
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				throw new ComputerException("Unimplemented opcode detected");
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}

	}

	/**
	 * ED 46, 56 and 5E select modes 0, 1 and 2; row 1 (ED 4E) and rows 4-7 throw.
	 */
	private void decodeEDVarious6() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				registers.IM(0);
				break;
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				registers.IM(1);
				break;
			case 3:
				registers.IM(2);
				break;
			case 4:
				throw new ComputerException("Unimplemented opcode detected");
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				throw new ComputerException("Unimplemented opcode detected");
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}

	}

	/**
	 * Rows 0-5 are ED 47, 4F, 57, 5F, 67 and 6F; ED 77 and ED 7F throw.
	 */
	private void decodeEDVarious7() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				registers.LDIA();
				break;
			case 1:
				registers.LDRA();
				break;
			case 2:
				registers.LDAI();
				break;
			case 3:
				registers.LDAR();
				break;
			case 4:
				registers.RRD();
				break;
			case 5:
				registers.RLD();
				break;
			case 6:
				throw new ComputerException("Unimplemented opcode detected");
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	// The DD and FD prefixes share one decoder that works on reg_index.
	private void extendedDD() throws ComputerException {
		// Load the IX register into the shared index register.
		registers.reg_index = registers.reg_IX;
		// Decode the upcoming instruction generically with FD
		extendedDDFD();
		// Sort the IX register again.
		registers.reg_IX = registers.reg_index;
	}

	/**
	 * As with extendedDD, the copy back happens only when the shared decoder returns normally; if
	 * it throws, IY keeps its value from before the prefix and reg_index keeps the working copy.
	 */
	private void extendedFD() throws ComputerException {
		// Load the IY register into the shared index register.
		registers.reg_index = registers.reg_IY;
		// Decode the upcoming instruction generically with DD
		extendedDDFD();
		// Sort out the IY register again.
		registers.reg_IY = registers.reg_index;
	}

	/**
	 * Charges 4 T-states, fetches the byte after the prefix and reloads all three fields; partA
	 * then picks the quarter as in execute, but the handlers work on reg_index where the plain
	 * opcode would use HL.
	 */
	private void extendedDDFD() throws ComputerException {
		tStates += 4;
		instruction = ram.readByte(registers.reg_PC);
		registers.incPC();
		// Get the next instructions decomposition.
		partA = instA[instruction];
		partB = instB[instruction];
		partC = instC[instruction];
		// Take up on virtual registers denoted by the index register rather
		// than HL.
		try {
			switch (partA) {
			case 0:
				decodeIndexLowerInstructions();
				break;
			case 1:
				decode8BitLoadIndexed();
				break;
			case 2:
				decodeIndex8BitMaths();
				break;
			case 3:
				decodeUpperIndexInstructions();
				break;
			}
		} catch (final ComputerException e) {
			// Steps PC back once more; together with the step back in execute this returns PC to
			// the prefix when nothing else has moved it.
			registers.decPC();
			throw e;
		}
	}

	/**
	 * Each column handler accepts only the rows that involve the index register and throws for the
	 * rest.
	 */
	private void decodeIndexLowerInstructions() throws ComputerException {
		try {
			switch (partC) {
			case 0:
				specialIndexBlock1();
				break;
			case 1:
				decodeIndex16BitLdAdd();
				break;
			case 2:
				decodeIndexIndirectLoads();
				break;
			case 3:
				decodeIndex16BitIncDec();
				break;
			case 4:
				decodeIndexInc();
				break;
			case 5:
				decodeIndexDec();
				break;
			case 6:
				loadIndex8BitImmediate();
				break;
			case 7:
				logicIndexBlock1();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * Every DD or FD opcode in column 0 of the low quarter is refused, whatever partB is.
	 */
	private void specialIndexBlock1() throws ComputerException {
		// Unused opcodes.
		throw new ComputerException("Unimplemented opcode detected");
	}

	/**
	 * Even partB loads the 16-bit operand through set16BitRegisterIndexed and skips it, e.g. DD 21
	 * (partB 4, pair 2); odd partB adds pair partB / 2 read through get16BitRegisterIndexed and
	 * stores the sum in reg_index, e.g. DD 19.
	 */
	private void decodeIndex16BitLdAdd() throws ComputerException {
		final int reg = (partB & 6) >>> 1;
		switch (partB & 1) {
		case 0:
			registers.set16BitRegisterIndexed(ram.readWord(registers.reg_PC),
					reg);
			registers.inc2PC();
			break;
		case 1:
			registers.reg_index = registers
					.ALU16BitAddIndexed(registers
							.get16BitRegisterIndexed(reg));
			break;
		}
	}

	private void decodeIndexIndirectLoads() throws ComputerException {
		// Only DD 22 (store reg_index at a 16-bit address) and DD 2A (load it from one) exist;
		// both skip the two address bytes.
		switch (partB) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			ram
					.writeWord(ram.readWord(registers.reg_PC),
							registers.reg_index);
			registers.inc2PC();
			break;
		case 5:
			registers.reg_index = ram
					.readWord(ram.readWord(registers.reg_PC));
			registers.inc2PC();
			break;
		case 6:
			throw new ComputerException("Unimplemented opcode detected");
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	private void decodeIndex16BitIncDec() throws ComputerException {
		// Unlike the unprefixed version this switches on partB whole, so only DD 23 (row 4) and DD
		// 2B (row 5) are accepted.
		switch (partB) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			registers.reg_index = registers.ALU16BitInc(registers.reg_index);
			break;
		case 5:
			registers.reg_index = registers.ALU16BitDec(registers.reg_index);
			break;
		case 6:
			throw new ComputerException("Unimplemented opcode detected");
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	private void decodeIndexInc() throws ComputerException {
		// 100 INC IXH, 101 INC IXL, 110 INC (IX+d); the rest are unsupported.
		int temp;
		switch (partB) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			// The high byte is taken with an unsigned shift, run through the 8-bit ALU and put
			// back above the untouched low byte; e.g. reg_index 0x3456 gives temp 0x34 and the
			// result is rebuilt as (new << 8) | 0x56.
			temp = (registers.reg_index >>> 8);
			temp = registers.ALU8BitInc(temp);
			registers.reg_index = (registers.reg_index & 0x00FF) | (temp << 8);
			break;
		case 5:
			// Low-byte form: the high byte is kept with mask 0xFF00 and the ALU result is ORed in
			// below it.
			temp = (registers.reg_index & 0x00FF);
			temp = registers.ALU8BitInc(temp);
			registers.reg_index = (registers.reg_index & 0xFF00) | temp;
			break;
		case 6:
			// This class reads no displacement byte for the (index+d) form; that is left to the
			// register file's method.
			registers.incIndex();
			break;
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	private void decodeIndexDec() throws ComputerException {
		// 100 DEC IXH, 101 DEC IXL, 110 DEC (IX+d); the rest are unsupported.
		int temp;
		switch (partB) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			// Same splice as in decodeIndexInc, using the 8-bit decrement.
			temp = (registers.reg_index >>> 8);
			temp = registers.ALU8BitDec(temp);
			registers.reg_index = (registers.reg_index & 0x00FF) | (temp << 8);
			break;
		case 5:
			temp = (registers.reg_index & 0x00FF);
			temp = registers.ALU8BitDec(temp);
			registers.reg_index = (registers.reg_index & 0xFF00) | temp;
			break;
		case 6:
			registers.decIndex();
			break;
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	private void loadIndex8BitImmediate() throws ComputerException {
		// 100 LD IXH,n, 101 LD IXL,n, 110 LD (IX+d),n; the rest are
		// unsupported.
		int temp;
		switch (partB) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			// Example: reg_index 0x1234 with operand 0xAB gives 0xAB34; PC then skips the operand.
			temp = ram.readByte(registers.reg_PC) << 8;
			registers.reg_index = (registers.reg_index & 0xFF) | temp;
			registers.incPC();
			break;
		case 5:
			temp = ram.readByte(registers.reg_PC);
			// Here 0x1234 with operand 0xAB gives 0x12AB.
			registers.reg_index = (registers.reg_index & 0xFF00) | temp;
			registers.incPC();
			break;
		case 6:
			// This class reads neither the displacement nor the operand for LD (index+d),n; the
			// register file's method handles both.
			registers.loadIndex8BitImmediate();
			break;
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	/**
	 * Every DD or FD opcode in column 7 of the low quarter is refused.
	 */
	private void logicIndexBlock1() throws ComputerException {
		throw new ComputerException("Unimplemented opcode detected");
	}

	/**
	 * Same operation order as decode8BitMaths; in each helper partC 4 uses the index's high byte,
	 * 5 its low byte and 6 defers to the register file. Example: DD 85 is 10 000 101, ADD with the
	 * low byte.
	 */
	private void decodeIndex8BitMaths() throws ComputerException {
		switch (partB) {
		case 0:
			decodeAddIndex();
			break;
		case 1:
			decodeAdcIndex();
			break;
		case 2:
			decodeSubIndex();
			break;
		case 3:
			decodeSbcIndex();
			break;
		case 4:
			decodeAndIndex();
			break;
		case 5:
			decodeXorIndex();
			break;
		case 6:
			decodeOrIndex();
			break;
		case 7:
			decodeCpIndex();
			break;
		}
	}

	private void decodeAddIndex() throws ComputerException {
		// Operates on the high or low byte of the index register, or on
		// (index+d).
		switch (partC) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			// Masking, then the unsigned shift, brings the high byte down to a 0-255 value before
			// the ALU sees it.
			registers
					.ALU8BitAdd((registers.reg_index & 0xFF00) >>> 8);
			break;
		case 5:
			registers.ALU8BitAdd(registers.reg_index & 0x00FF);
			break;
		case 6:
			// partC is always 6 on this branch, so the register file receives 6.
			registers.addIndex8Bit(partC);
			break;
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	/**
	 * DD 8C, 8D and 8E in this row.
	 */
	private void decodeAdcIndex() throws ComputerException {
		// Operates on the high or low byte of the index register, or on
		// (index+d).
		switch (partC) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			registers
					.ALU8BitAdc((registers.reg_index & 0xFF00) >>> 8);
			break;
		case 5:
			registers.ALU8BitAdc(registers.reg_index & 0x00FF);
			break;
		case 6:
			registers.adcIndex8Bit(partC);
			break;
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	/**
	 * DD 94, 95 and 96 in this row.
	 */
	private void decodeSubIndex() throws ComputerException {
		// Operates on the high or low byte of the index register, or on
		// (index+d).
		switch (partC) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			registers
					.ALU8BitSub((registers.reg_index & 0xFF00) >>> 8);
			break;
		case 5:
			registers.ALU8BitSub(registers.reg_index & 0x00FF);
			break;
		case 6:
			registers.subIndex8Bit(partC);
			break;
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	/**
	 * DD 9C, 9D and 9E in this row.
	 */
	private void decodeSbcIndex() throws ComputerException {
		// Operates on the high or low byte of the index register, or on
		// (index+d).
		switch (partC) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			registers
					.ALU8BitSbc((registers.reg_index & 0xFF00) >>> 8);
			break;
		case 5:
			registers.ALU8BitSbc(registers.reg_index & 0x00FF);
			break;
		case 6:
			registers.sbcIndex8Bit(partC);
			break;
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	/**
	 * DD A4, A5 and A6 in this row.
	 */
	private void decodeAndIndex() throws ComputerException {
		// Operates on the high or low byte of the index register, or on
		// (index+d).
		switch (partC) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			registers
					.ALU8BitAnd((registers.reg_index & 0xFF00) >>> 8);
			break;
		case 5:
			registers.ALU8BitAnd(registers.reg_index & 0x00FF);
			break;
		case 6:
			registers.andIndex8Bit(partC);
			break;
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	/**
	 * DD AC, AD and AE in this row.
	 */
	private void decodeXorIndex() throws ComputerException {
		// Operates on the high or low byte of the index register, or on
		// (index+d).
		switch (partC) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			registers
					.ALU8BitXor((registers.reg_index & 0xFF00) >>> 8);
			break;
		case 5:
			registers.ALU8BitXor(registers.reg_index & 0x00FF);
			break;
		case 6:
			registers.xorIndex8Bit(partC);
			break;
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	/**
	 * DD B4, B5 and B6 in this row.
	 */
	private void decodeOrIndex() throws ComputerException {
		// Operates on the high or low byte of the index register, or on
		// (index+d).
		switch (partC) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			registers
					.ALU8BitOr((registers.reg_index & 0xFF00) >>> 8);
			break;
		case 5:
			registers.ALU8BitOr(registers.reg_index & 0x00FF);
			break;
		case 6:
			registers.orIndex8Bit(partC);
			break;
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	/**
	 * DD BC, BD and BE in this row.
	 */
	private void decodeCpIndex() throws ComputerException {
		// Operates on the high or low byte of the index register, or on
		// (index+d).
		switch (partC) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			throw new ComputerException("Unimplemented opcode detected");
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			throw new ComputerException("Unimplemented opcode detected");
		case 4:
			registers
					.ALU8BitCp((registers.reg_index & 0xFF00) >>> 8);
			break;
		case 5:
			registers.ALU8BitCp(registers.reg_index & 0x00FF);
			break;
		case 6:
			registers.cpIndex8Bit(partC);
			break;
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}

	}

	/**
	 * Only columns 1, 3 and 5 of the top quarter have supported rows; e.g. DD E1 is 11 100 001,
	 * column 1 and row 4.
	 */
	private void decodeUpperIndexInstructions() throws ComputerException {
		switch (partC) {
		case 0:
			throw new ComputerException("Unimplemented opcode detected");
		case 1:
			decodeIndexGeneralBlock1();
			break;
		case 2:
			throw new ComputerException("Unimplemented opcode detected");
		case 3:
			decodeIndexGeneralBlock3();
			break;
		case 4:
			throw new ComputerException("Unimplemented opcode detected");
		case 5:
			decodeIndexGeneralBlock5();
			break;
		case 6:
			throw new ComputerException("Unimplemented opcode detected");
		case 7:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	// Case B:C = 6 --> indirect loads.
	private void decode8BitLoadIndexed() throws ComputerException {
		// Get the reg1 or get reg2 without an indirection to self.
		if (partC == regCodeM) {
			// If indexed to indexed isn't valid then assume this isn't valid.
			if (partB == regCodeM) {
				// DD 76, with both codes 6, is refused.
				throw new ComputerException("Unimplemented opcode detected");
			}
			// Source is (index+d), e.g. DD 7E is 01 111 110 and loads register code 7 from it.
			registers.set8BitRegisterIndexed(registers
					.get8BitRegisterIndexed(partC), partB);
		} else {
			// Destination is (index+d) with a register source, e.g. DD 77 stores register code 7.
			if (partB == regCodeM) {
				registers.set8BitRegisterIndexed(registers
						.get8BitRegisterIndexed(partC), partB);
			} else {
				// All indirect loads have been given, now decode actual loads.
				decode8BitLoadIXIY();
			}
		}
	}

	/**
	 * Both codes go to the IXIY accessors rather than the plain ones, so the register file decides
	 * how each code maps under the prefix.
	 */
	private void decode8BitLoadIXIY() {
		// Take care of the halt of the processor.
		if (instruction == HALT) {
			// Break out of this call sequence
			System.out.println("Program HALT");
			registers.decPC();
			this.halt = true;
		} else {
			// Copies the desired register into another.
			registers.set8BitRegisterIXIY(registers
					.get8BitRegisterIXIY(partC), partB);
		}
	}

	/**
	 * DD E1 pops into reg_index through the no-argument pop, which returns the value; DD E9 jumps
	 * through the index and DD F9 loads SP from it.
	 */
	private void decodeIndexGeneralBlock1() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				registers.reg_index = registers.pop();
				break;
			case 5:
				registers.JPINDEX();
				break;
			case 6:
				throw new ComputerException("Unimplemented opcode detected");
			case 7:
				registers.LDSPINDEX();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * DD CB (row 1) goes to the indexed CB decoder and DD E3 (row 4) exchanges the stack top with
	 * the index.
	 */
	private void decodeIndexGeneralBlock3() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				extendedIndexCB();
				break;
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				registers.EXSPIndex();
				break;
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				throw new ComputerException("Unimplemented opcode detected");
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * Row 4 is DD E5; row 5 drops this prefix and decodes the bytes after it as an ED instruction.
	 */
	private void decodeIndexGeneralBlock5() throws ComputerException {
		try {
			switch (partB) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				// A second prefix: this one does nothing and the next execute() starts over on it.
				registers.decPC();
				break;
			case 4:
				// Pushes the value of reg_index through the int overload, not a register code.
				registers.push(registers.reg_index);
				break;
			case 5:
				extendedED();
				break;
			case 6:
				throw new ComputerException("Unimplemented opcode detected");
			case 7:
				// An FD byte after the prefix is likewise left for the next execute call.
				registers.decPC();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}

	}

	// The displacement byte comes before the opcode, so the opcode is read
	// one byte past PC.
	private void extendedIndexCB() throws ComputerException {
		tStates += 4;
		instruction = ram.readByte(registers.reg_PC + 1);
		// New opcode variables.
		partA = instA[instruction];
		partB = instB[instruction];
		partC = instC[instruction];
		try {
			// partA picks shifts, BIT, RES or SET as in extendedCB; e.g. DD CB d 46 has partA 1.
			switch (partA) {
			case 0:
				decodeIndexCBShifts();
				break;
			case 1:
				decodeIndexCBBitTest();
				break;
			case 2:
				decodeIndexCBBitReset();
				break;
			case 3:
				decodeIndexCBBitSet();
				break;
			}
		} catch (final ComputerException e) {
			throw e;
		}
		// The opcode was read at reg_PC + 1 without moving PC, so handlers see PC on the
		// displacement byte; this step then moves PC forward by one.
		registers.incPC();
	}

	// Only the (index+d) forms of the shifts are supported.
	private void decodeIndexCBShifts() throws ComputerException {
		try {
			// partB picks the operation in the order of decodeCBShifts and each helper accepts
			// only partC 6; e.g. DD CB d 0E reaches decodeShiftIndexed1.
			switch (partB) {
			case 0:
				decodeShiftIndexed0();
				break;
			case 1:
				decodeShiftIndexed1();
				break;
			case 2:
				decodeShiftIndexed2();
				break;
			case 3:
				decodeShiftIndexed3();
				break;
			case 4:
				decodeShiftIndexed4();
				break;
			case 5:
				decodeShiftIndexed5();
				break;
			case 6:
				decodeShiftIndexed6();
				break;
			case 7:
				decodeShiftIndexed7();
				break;
			default:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	private void decodeShiftIndexed0() throws ComputerException {
		try {
			switch (partC) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				throw new ComputerException("Unimplemented opcode detected");
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				// Opcode 06 after DD CB d.
				registers.shiftRLCIndexed();
				break;
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			default:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	private void decodeShiftIndexed1() throws ComputerException {
		try {
			switch (partC) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				throw new ComputerException("Unimplemented opcode detected");
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				// Opcode 0E after DD CB d.
				registers.shiftRRCIndexed();
				break;
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			default:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	private void decodeShiftIndexed2() throws ComputerException {
		try {
			switch (partC) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				throw new ComputerException("Unimplemented opcode detected");
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				// Opcode 16 after DD CB d.
				registers.shiftRLIndexed();
				break;
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			default:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	private void decodeShiftIndexed3() throws ComputerException {
		try {
			switch (partC) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				throw new ComputerException("Unimplemented opcode detected");
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				// Opcode 1E after DD CB d.
				registers.shiftRRIndexed();
				break;
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			default:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	private void decodeShiftIndexed4() throws ComputerException {
		try {
			switch (partC) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				throw new ComputerException("Unimplemented opcode detected");
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				// Opcode 26 after DD CB d.
				registers.shiftSLAIndexed();
				break;
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			default:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	private void decodeShiftIndexed5() throws ComputerException {
		try {
			switch (partC) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				throw new ComputerException("Unimplemented opcode detected");
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				// Opcode 2E after DD CB d.
				registers.shiftSRAIndexed();
				break;
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			default:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	private void decodeShiftIndexed6() throws ComputerException {
		try {
			switch (partC) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				throw new ComputerException("Unimplemented opcode detected");
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				// Opcode 36 after DD CB d.
				registers.shiftSLLIndexed();
				break;
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			default:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	private void decodeShiftIndexed7() throws ComputerException {
		try {
			switch (partC) {
			case 0:
				throw new ComputerException("Unimplemented opcode detected");
			case 1:
				throw new ComputerException("Unimplemented opcode detected");
			case 2:
				throw new ComputerException("Unimplemented opcode detected");
			case 3:
				throw new ComputerException("Unimplemented opcode detected");
			case 4:
				throw new ComputerException("Unimplemented opcode detected");
			case 5:
				throw new ComputerException("Unimplemented opcode detected");
			case 6:
				// Opcode 3E after DD CB d.
				registers.shiftSRLIndexed();
				break;
			case 7:
				throw new ComputerException("Unimplemented opcode detected");
			default:
				throw new ComputerException("Unimplemented opcode detected");
			}
		} catch (final ComputerException e) {
			throw e;
		}
	}

	/**
	 * Matches the whole opcode, so only forms with low bits 110 are accepted: 70 is 0x46, 01 000
	 * 110, bit 0, and each step of 8 raises the bit by one, up to 126 for bit 7.
	 */
	private void decodeIndexCBBitTest() throws ComputerException {
		switch (instruction) {
		case 70:
			registers.testIndexBit(0);
			break;
		case 78:
			registers.testIndexBit(1);
			break;
		case 86:
			registers.testIndexBit(2);
			break;
		case 94:
			registers.testIndexBit(3);
			break;
		case 102:
			registers.testIndexBit(4);
			break;
		case 110:
			registers.testIndexBit(5);
			break;
		case 118:
			registers.testIndexBit(6);
			break;
		case 126:
			registers.testIndexBit(7);
			break;
		default:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	/**
	 * 134 is 0x86, 10 000 110, resetting bit 0; steps of 8 run up to 190 for bit 7.
	 */
	private void decodeIndexCBBitReset() throws ComputerException {
		switch (instruction) {
		case 134:
			registers.bitIndexReset(0);
			break;
		case 142:
			registers.bitIndexReset(1);
			break;
		case 150:
			registers.bitIndexReset(2);
			break;
		case 158:
			registers.bitIndexReset(3);
			break;
		case 166:
			registers.bitIndexReset(4);
			break;
		case 174:
			registers.bitIndexReset(5);
			break;
		case 182:
			registers.bitIndexReset(6);
			break;
		case 190:
			registers.bitIndexReset(7);
			break;
		default:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}

	/**
	 * 198 is 0xC6, 11 000 110, setting bit 0; steps of 8 run up to 254 for bit 7.
	 */
	private void decodeIndexCBBitSet() throws ComputerException {
		switch (instruction) {
		case 198:
			registers.bitIndexSet(0);
			break;
		case 206:
			registers.bitIndexSet(1);
			break;
		case 214:
			registers.bitIndexSet(2);
			break;
		case 222:
			registers.bitIndexSet(3);
			break;
		case 230:
			registers.bitIndexSet(4);
			break;
		case 238:
			registers.bitIndexSet(5);
			break;
		case 246:
			registers.bitIndexSet(6);
			break;
		case 254:
			registers.bitIndexSet(7);
			break;
		default:
			throw new ComputerException("Unimplemented opcode detected");
		}
	}
}
