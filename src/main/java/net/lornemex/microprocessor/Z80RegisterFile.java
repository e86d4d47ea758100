package net.lornemex.microprocessor;

/**
 * The Z80's registers and flags, and the bodies of most instructions. Z80 decodes an opcode and
 * calls in here; register codes are those the opcode fields carry.
 */
final class Z80RegisterFile {
	// Flag bits in reg_F.
	private final static int FLAG_S = 0x80, FLAG_Z = 0x40, FLAG_H = 0x10;
	private final static int FLAG_PV = 0x04, FLAG_N = 0x02, FLAG_C = 0x01;

	// Main, alternate and index registers; reg_index stands for IX or IY under a prefix.
	int reg_A, reg_F, reg_BC, reg_DE, reg_HL;
	int reg_A_ALT, reg_F_ALT, reg_BC_ALT, reg_DE_ALT, reg_HL_ALT;
	int reg_IX, reg_IY, reg_SP, reg_PC, reg_index;
	// Interrupt flip-flops, a pending NMI, and whether the last instruction was EI or DI.
	boolean IFF1, IFF2, NMI_FF, EIDIFlag;

	private int reg_I, reg_R, interruptMode;
	// True while a repeating block instruction has steps left.
	private boolean blockMove;
	private final IMemory ram;
	private final IBaseDevice io;

	Z80RegisterFile(final IMemory ram, final IBaseDevice io) {
		this.ram = ram;
		this.io = io;
	}

	boolean getS() {
		return (reg_F & FLAG_S) != 0;
	}

	boolean getZ() {
		return (reg_F & FLAG_Z) != 0;
	}

	boolean getPV() {
		return (reg_F & FLAG_PV) != 0;
	}

	boolean getC() {
		return (reg_F & FLAG_C) != 0;
	}

	// S, Z and parity of an 8-bit value.
	private static int szp(final int value) {
		return (value & FLAG_S) | (value == 0 ? FLAG_Z : 0)
				| ((Integer.bitCount(value) & 1) == 0 ? FLAG_PV : 0);
	}

	// 8-bit registers: 0 B, 1 C, 2 D, 3 E, 4 H, 5 L, 6 (HL), 7 A.
	int get8BitRegister(final int code) {
		switch (code) {
		case 0:
			return reg_BC >>> 8;
		case 1:
			return reg_BC & 0xFF;
		case 2:
			return reg_DE >>> 8;
		case 3:
			return reg_DE & 0xFF;
		case 4:
			return reg_HL >>> 8;
		case 5:
			return reg_HL & 0xFF;
		case 6:
			return ram.readByte(reg_HL);
		default:
			return reg_A;
		}
	}

	void set8BitRegister(final int value, final int code) {
		switch (code) {
		case 0:
			reg_BC = (reg_BC & 0xFF) | (value << 8);
			break;
		case 1:
			reg_BC = (reg_BC & 0xFF00) | value;
			break;
		case 2:
			reg_DE = (reg_DE & 0xFF) | (value << 8);
			break;
		case 3:
			reg_DE = (reg_DE & 0xFF00) | value;
			break;
		case 4:
			reg_HL = (reg_HL & 0xFF) | (value << 8);
			break;
		case 5:
			reg_HL = (reg_HL & 0xFF00) | value;
			break;
		case 6:
			ram.writeByte(reg_HL, value);
			break;
		default:
			reg_A = value;
		}
	}

	// 16-bit registers: 0 BC, 1 DE, 2 HL, 3 SP.
	int get16BitRegister(final int code) {
		switch (code) {
		case 0:
			return reg_BC;
		case 1:
			return reg_DE;
		case 2:
			return reg_HL;
		default:
			return reg_SP;
		}
	}

	void set16BitRegister(final int value, final int code) {
		switch (code) {
		case 0:
			reg_BC = value;
			break;
		case 1:
			reg_DE = value;
			break;
		case 2:
			reg_HL = value;
			break;
		default:
			reg_SP = value;
		}
	}

	// Under DD/FD: pair 2 is the index register.
	int get16BitRegisterIndexed(final int code) {
		return code == 2 ? reg_index : get16BitRegister(code);
	}

	void set16BitRegisterIndexed(final int value, final int code) {
		if (code == 2) {
			reg_index = value;
		} else {
			set16BitRegister(value, code);
		}
	}

	// Under DD/FD: 4 and 5 are the high and low bytes of the index register.
	int get8BitRegisterIXIY(final int code) {
		if (code == 4) {
			return reg_index >>> 8;
		}
		return code == 5 ? reg_index & 0xFF : get8BitRegister(code);
	}

	void set8BitRegisterIXIY(final int value, final int code) {
		if (code == 4) {
			reg_index = (reg_index & 0xFF) | (value << 8);
		} else if (code == 5) {
			reg_index = (reg_index & 0xFF00) | value;
		} else {
			set8BitRegister(value, code);
		}
	}

	// Reads the displacement byte at PC and gives the address index + d.
	private int indexAddress() {
		final int d = (byte) ram.readByte(reg_PC);
		incPC();
		return (reg_index + d) & 0xFFFF;
	}

	// Under DD/FD: 6 is the byte at (index + d).
	int get8BitRegisterIndexed(final int code) {
		return code == 6 ? ram.readByte(indexAddress()) : get8BitRegister(code);
	}

	void set8BitRegisterIndexed(final int value, final int code) {
		if (code == 6) {
			ram.writeByte(indexAddress(), value);
		} else {
			set8BitRegister(value, code);
		}
	}

	// Stack: whole 16-bit values.
	void push(final int value) {
		reg_SP = (reg_SP - 2) & 0xFFFF;
		ram.writeWord(reg_SP, value);
	}

	int pop() {
		final int value = ram.readWord(reg_SP);
		reg_SP = (reg_SP + 2) & 0xFFFF;
		return value;
	}

	// Stack pairs: 0 BC, 1 DE, 2 HL, 3 AF.
	void push(final byte code) {
		push(code == 3 ? (reg_A << 8) | reg_F : get16BitRegister(code));
	}

	void pop(final byte code) {
		final int value = pop();
		if (code == 3) {
			reg_A = value >>> 8;
			reg_F = value & 0xFF;
		} else {
			set16BitRegister(value, code);
		}
	}

	// Program counter and flow.
	void incPC() {
		reg_PC = (reg_PC + 1) & 0xFFFF;
	}

	void inc2PC() {
		reg_PC = (reg_PC + 2) & 0xFFFF;
	}

	void decPC() {
		reg_PC = (reg_PC - 1) & 0xFFFF;
	}

	void jp() {
		reg_PC = ram.readWord(reg_PC);
	}

	void jp(final boolean taken) {
		if (taken) {
			jp();
		} else {
			inc2PC();
		}
	}

	void call() {
		final int target = ram.readWord(reg_PC);
		push((reg_PC + 2) & 0xFFFF);
		reg_PC = target;
	}

	void call(final boolean taken) {
		if (taken) {
			call();
		} else {
			inc2PC();
		}
	}

	void ret() {
		reg_PC = pop();
	}

	void ret(final boolean taken) {
		if (taken) {
			ret();
		}
	}

	void rst(final int n) {
		push(reg_PC);
		reg_PC = n * 8;
	}

	void relativeJump() {
		final int d = (byte) ram.readByte(reg_PC);
		reg_PC = (reg_PC + 1 + d) & 0xFFFF;
	}

	void djnz() {
		reg_BC = (reg_BC - 0x100) & 0xFFFF;
		if ((reg_BC >>> 8) != 0) {
			relativeJump();
		} else {
			incPC();
		}
	}

	void JPHL() {
		reg_PC = reg_HL;
	}

	void JPINDEX() {
		reg_PC = reg_index;
	}

	void LDSPHL() {
		reg_SP = reg_HL;
	}

	void LDSPINDEX() {
		reg_SP = reg_index;
	}

	// Exchanges.
	void EXAFAF() {
		int t = reg_A;
		reg_A = reg_A_ALT;
		reg_A_ALT = t;
		t = reg_F;
		reg_F = reg_F_ALT;
		reg_F_ALT = t;
	}

	void EXX() {
		int t = reg_BC;
		reg_BC = reg_BC_ALT;
		reg_BC_ALT = t;
		t = reg_DE;
		reg_DE = reg_DE_ALT;
		reg_DE_ALT = t;
		t = reg_HL;
		reg_HL = reg_HL_ALT;
		reg_HL_ALT = t;
	}

	void EXDEHL() {
		final int t = reg_DE;
		reg_DE = reg_HL;
		reg_HL = t;
	}

	void EXSPHL() {
		final int t = ram.readWord(reg_SP);
		ram.writeWord(reg_SP, reg_HL);
		reg_HL = t;
	}

	void EXSPIndex() {
		final int t = ram.readWord(reg_SP);
		ram.writeWord(reg_SP, reg_index);
		reg_index = t;
	}

	// LD (nn),rr and LD rr,(nn).
	void LDnnnnRegInd16Bit(final int code) {
		ram.writeWord(ram.readWord(reg_PC), get16BitRegister(code));
		inc2PC();
	}

	void LDRegnnnnInd16Bit(final int code) {
		set16BitRegister(ram.readWord(ram.readWord(reg_PC)), code);
		inc2PC();
	}

	// Interrupt state, reset and refresh.
	void setNMI() {
		NMI_FF = true;
	}

	void DI() {
		IFF1 = IFF2 = false;
		EIDIFlag = true;
	}

	void EI() {
		IFF1 = IFF2 = true;
		EIDIFlag = true;
	}

	void IM(final int mode) {
		interruptMode = mode;
	}

	void retn() {
		reg_PC = pop();
		IFF1 = IFF2;
	}

	void reti() {
		reg_PC = pop();
	}

	void LDIA() {
		reg_I = reg_A;
	}

	void LDRA() {
		reg_R = reg_A;
	}

	// LD A,I and LD A,R: P/V from IFF2, C kept.
	private void loadAFromSpecial(final int value) {
		reg_A = value;
		reg_F = (reg_F & FLAG_C) | (value & FLAG_S) | (value == 0 ? FLAG_Z : 0)
				| (IFF2 ? FLAG_PV : 0);
	}

	void LDAI() {
		loadAFromSpecial(reg_I);
	}

	void LDAR() {
		loadAFromSpecial(reg_R);
	}

	void updateRefreshRegister() {
		reg_R = (reg_R & 0x80) | ((reg_R + 1) & 0x7F);
	}

	void reset() {
		reg_A = reg_F = reg_BC = reg_DE = reg_HL = 0;
		reg_A_ALT = reg_F_ALT = reg_BC_ALT = reg_DE_ALT = reg_HL_ALT = 0;
		reg_IX = reg_IY = reg_SP = reg_PC = reg_index = 0;
		reg_I = reg_R = interruptMode = 0;
		IFF1 = IFF2 = NMI_FF = EIDIFlag = blockMove = false;
	}

	// Port I/O: a device that does not read leaves the bus at 0xFF.
	private int portRead(final int port) {
		return io.supportsIOReads() ? io.IORead(port) & 0xFF : 0xFF;
	}

	private void portWrite(final int port, final int value) {
		if (io.supportsIOWrites()) {
			io.IOWrite(port, value);
		}
	}

	void inAN() {
		final int n = ram.readByte(reg_PC);
		incPC();
		reg_A = portRead((reg_A << 8) | n);
	}

	void outNA() {
		final int n = ram.readByte(reg_PC);
		incPC();
		portWrite((reg_A << 8) | n, reg_A);
	}

	void inC(final int code) {
		final int value = portRead(reg_BC);
		set8BitRegister(value, code);
		reg_F = (reg_F & FLAG_C) | szp(value);
	}

	void outC(final int code) {
		portWrite(reg_BC, get8BitRegister(code));
	}

	// 8-bit arithmetic on A.
	private void add8(final int value, final int carry) {
		final int r = reg_A + value + carry;
		reg_F = (r & FLAG_S) | ((r & 0xFF) == 0 ? FLAG_Z : 0) | ((reg_A ^ value ^ r) & FLAG_H)
				| ((~(reg_A ^ value) & (reg_A ^ r) & 0x80) != 0 ? FLAG_PV : 0) | (r >>> 8);
		reg_A = r & 0xFF;
	}

	// A - value - carry: sets the flags and returns the result without storing it.
	private int sub8(final int value, final int carry) {
		final int r = reg_A - value - carry;
		reg_F = (r & FLAG_S) | ((r & 0xFF) == 0 ? FLAG_Z : 0) | ((reg_A ^ value ^ r) & FLAG_H)
				| (((reg_A ^ value) & (reg_A ^ r) & 0x80) != 0 ? FLAG_PV : 0) | FLAG_N
				| (r < 0 ? FLAG_C : 0);
		return r & 0xFF;
	}

	void ALU8BitAdd(final int value) {
		add8(value, 0);
	}

	void ALU8BitAdc(final int value) {
		add8(value, reg_F & FLAG_C);
	}

	void ALU8BitSub(final int value) {
		reg_A = sub8(value, 0);
	}

	void ALU8BitSbc(final int value) {
		reg_A = sub8(value, reg_F & FLAG_C);
	}

	void ALU8BitAnd(final int value) {
		reg_A &= value;
		reg_F = szp(reg_A) | FLAG_H;
	}

	void ALU8BitXor(final int value) {
		reg_A ^= value;
		reg_F = szp(reg_A);
	}

	void ALU8BitOr(final int value) {
		reg_A |= value;
		reg_F = szp(reg_A);
	}

	void ALU8BitCp(final int value) {
		sub8(value, 0);
	}

	int ALU8BitInc(final int value) {
		final int r = (value + 1) & 0xFF;
		reg_F = (reg_F & FLAG_C) | (r & FLAG_S) | (r == 0 ? FLAG_Z : 0)
				| ((value & 0x0F) == 0x0F ? FLAG_H : 0) | (value == 0x7F ? FLAG_PV : 0);
		return r;
	}

	int ALU8BitDec(final int value) {
		final int r = (value - 1) & 0xFF;
		reg_F = (reg_F & FLAG_C) | (r & FLAG_S) | (r == 0 ? FLAG_Z : 0)
				| ((value & 0x0F) == 0 ? FLAG_H : 0) | (value == 0x80 ? FLAG_PV : 0) | FLAG_N;
		return r;
	}

	// 16-bit arithmetic.
	private int add16(final int a, final int value) {
		final int r = a + value;
		reg_F = (reg_F & (FLAG_S | FLAG_Z | FLAG_PV)) | (((a ^ value ^ r) >>> 8) & FLAG_H)
				| (r >>> 16);
		return r & 0xFFFF;
	}

	int ALU16BitAdd(final int value) {
		return add16(reg_HL, value);
	}

	int ALU16BitAddIndexed(final int value) {
		return add16(reg_index, value);
	}

	// HL + or - the pair and C; sign is 1 for ADC and -1 for SBC.
	private void adcSbc16(final int code, final int sign) {
		final int value = get16BitRegister(code);
		final int r = reg_HL + sign * (value + (reg_F & FLAG_C));
		final int overflow = (sign > 0 ? ~(reg_HL ^ value) : (reg_HL ^ value)) & (reg_HL ^ r);
		reg_F = ((r >>> 8) & FLAG_S) | ((r & 0xFFFF) == 0 ? FLAG_Z : 0)
				| (((reg_HL ^ value ^ r) >>> 8) & FLAG_H) | ((overflow & 0x8000) != 0 ? FLAG_PV : 0)
				| (sign < 0 ? FLAG_N : 0) | ((r & ~0xFFFF) != 0 ? FLAG_C : 0);
		reg_HL = r & 0xFFFF;
	}

	void ALU16BitADC(final int code) {
		adcSbc16(code, 1);
	}

	void ALU16BitSBC(final int code) {
		adcSbc16(code, -1);
	}

	int ALU16BitInc(final int value) {
		return (value + 1) & 0xFFFF;
	}

	int ALU16BitDec(final int value) {
		return (value - 1) & 0xFFFF;
	}

	// Accumulator rotates: S, Z and P/V kept, H and N cleared.
	private void rotateA(final int op) {
		final int kept = reg_F & (FLAG_S | FLAG_Z | FLAG_PV);
		reg_A = shift(op, reg_A);
		reg_F = kept | (reg_F & FLAG_C);
	}

	void RLCA() throws ComputerException {
		rotateA(0);
	}

	void RRCA() throws ComputerException {
		rotateA(1);
	}

	void RLA() throws ComputerException {
		rotateA(2);
	}

	void RRA() throws ComputerException {
		rotateA(3);
	}

	void DAA() throws ComputerException {
		final int a = reg_A;
		int correction = 0;
		int carry = reg_F & FLAG_C;
		if ((reg_F & FLAG_H) != 0 || (a & 0x0F) > 9) {
			correction = 0x06;
		}
		if (carry != 0 || a > 0x99) {
			correction |= 0x60;
			carry = FLAG_C;
		}
		final int r = ((reg_F & FLAG_N) != 0 ? a - correction : a + correction) & 0xFF;
		reg_F = szp(r) | ((a ^ r) & FLAG_H) | (reg_F & FLAG_N) | carry;
		reg_A = r;
	}

	void CPL() throws ComputerException {
		reg_A ^= 0xFF;
		reg_F |= FLAG_H | FLAG_N;
	}

	void SCF() throws ComputerException {
		reg_F = (reg_F & (FLAG_S | FLAG_Z | FLAG_PV)) | FLAG_C;
	}

	// The old carry goes to H.
	void CCF() throws ComputerException {
		reg_F = (reg_F & (FLAG_S | FLAG_Z | FLAG_PV)) | (getC() ? FLAG_H : FLAG_C);
	}

	void NEG() {
		final int value = reg_A;
		reg_A = 0;
		reg_A = sub8(value, 0);
	}

	// RLD and RRD rotate nibbles between A and (HL).
	void RLD() {
		final int m = ram.readByte(reg_HL);
		ram.writeByte(reg_HL, ((m << 4) | (reg_A & 0x0F)) & 0xFF);
		reg_A = (reg_A & 0xF0) | (m >>> 4);
		reg_F = (reg_F & FLAG_C) | szp(reg_A);
	}

	void RRD() {
		final int m = ram.readByte(reg_HL);
		ram.writeByte(reg_HL, ((reg_A & 0x0F) << 4) | (m >>> 4));
		reg_A = (reg_A & 0xF0) | (m & 0x0F);
		reg_F = (reg_F & FLAG_C) | szp(reg_A);
	}

	// (IX+d)/(IY+d) forms of the 8-bit arithmetic; code is always 6.
	void addIndex8Bit(final int code) {
		ALU8BitAdd(get8BitRegisterIndexed(code));
	}

	void adcIndex8Bit(final int code) {
		ALU8BitAdc(get8BitRegisterIndexed(code));
	}

	void subIndex8Bit(final int code) {
		ALU8BitSub(get8BitRegisterIndexed(code));
	}

	void sbcIndex8Bit(final int code) {
		ALU8BitSbc(get8BitRegisterIndexed(code));
	}

	void andIndex8Bit(final int code) {
		ALU8BitAnd(get8BitRegisterIndexed(code));
	}

	void xorIndex8Bit(final int code) {
		ALU8BitXor(get8BitRegisterIndexed(code));
	}

	void orIndex8Bit(final int code) {
		ALU8BitOr(get8BitRegisterIndexed(code));
	}

	void cpIndex8Bit(final int code) {
		ALU8BitCp(get8BitRegisterIndexed(code));
	}

	void incIndex() {
		final int addr = indexAddress();
		ram.writeByte(addr, ALU8BitInc(ram.readByte(addr)));
	}

	void decIndex() {
		final int addr = indexAddress();
		ram.writeByte(addr, ALU8BitDec(ram.readByte(addr)));
	}

	void loadIndex8BitImmediate() {
		final int addr = indexAddress();
		ram.writeByte(addr, ram.readByte(reg_PC));
		incPC();
	}

	/**
	 * CB rotates and shifts, op as in the opcode: 0 RLC, 1 RRC, 2 RL, 3 RR, 4 SLA, 5 SRA, 6 SLL,
	 * 7 SRL. Sets S, Z, P/V and C, clears H and N, and returns the result.
	 */
	private int shift(final int op, final int value) {
		final int carry = (op & 1) == 0 ? value >>> 7 : value & 1;
		int r;
		switch (op) {
		case 0:
			r = (value << 1) | carry;
			break;
		case 1:
			r = (value >>> 1) | (carry << 7);
			break;
		case 2:
			r = (value << 1) | (reg_F & FLAG_C);
			break;
		case 3:
			r = (value >>> 1) | ((reg_F & FLAG_C) << 7);
			break;
		case 4:
			r = value << 1;
			break;
		case 5:
			r = (value >>> 1) | (value & 0x80);
			break;
		case 6:
			r = (value << 1) | 1;
			break;
		default:
			r = value >>> 1;
		}
		r &= 0xFF;
		reg_F = szp(r) | carry;
		return r;
	}

	private void shiftRegister(final int op, final int code) {
		set8BitRegister(shift(op, get8BitRegister(code)), code);
	}

	void shiftRLC(final int code) {
		shiftRegister(0, code);
	}

	void shiftRRC(final int code) {
		shiftRegister(1, code);
	}

	void shiftRL(final int code) {
		shiftRegister(2, code);
	}

	void shiftRR(final int code) {
		shiftRegister(3, code);
	}

	void shiftSLA(final int code) {
		shiftRegister(4, code);
	}

	void shiftSRA(final int code) {
		shiftRegister(5, code);
	}

	void shiftSLL(final int code) {
		shiftRegister(6, code);
	}

	void shiftSRL(final int code) {
		shiftRegister(7, code);
	}

	// After DD CB / FD CB: d is at PC, the opcode after it.
	private void shiftIndexed(final int op) {
		final int addr = indexAddress();
		ram.writeByte(addr, shift(op, ram.readByte(addr)));
	}

	void shiftRLCIndexed() {
		shiftIndexed(0);
	}

	void shiftRRCIndexed() {
		shiftIndexed(1);
	}

	void shiftRLIndexed() {
		shiftIndexed(2);
	}

	void shiftRRIndexed() {
		shiftIndexed(3);
	}

	void shiftSLAIndexed() {
		shiftIndexed(4);
	}

	void shiftSRAIndexed() {
		shiftIndexed(5);
	}

	void shiftSLLIndexed() {
		shiftIndexed(6);
	}

	void shiftSRLIndexed() {
		shiftIndexed(7);
	}

	// BIT: Z and P/V when the bit is 0, S when bit 7 is set, H set, C kept.
	private void bitTest(final int value, final int bit) {
		final boolean zero = (value & (1 << bit)) == 0;
		reg_F = (reg_F & FLAG_C) | FLAG_H | (zero ? FLAG_Z | FLAG_PV : 0)
				| (bit == 7 && !zero ? FLAG_S : 0);
	}

	void testBit(final int code, final int bit) {
		bitTest(get8BitRegister(code), bit);
	}

	void resetBit(final int code, final int bit) {
		set8BitRegister(get8BitRegister(code) & ~(1 << bit), code);
	}

	void setBit(final int code, final int bit) {
		set8BitRegister(get8BitRegister(code) | (1 << bit), code);
	}

	void testIndexBit(final int bit) {
		bitTest(ram.readByte(indexAddress()), bit);
	}

	void bitIndexReset(final int bit) {
		final int addr = indexAddress();
		ram.writeByte(addr, ram.readByte(addr) & ~(1 << bit));
	}

	void bitIndexSet(final int bit) {
		final int addr = indexAddress();
		ram.writeByte(addr, ram.readByte(addr) | (1 << bit));
	}

	// Block instructions: one step per call. A repeating step that must go on puts PC back on
	// its ED byte.
	boolean blockMoveInProgress() {
		return blockMove;
	}

	private void repeat(final boolean again) {
		blockMove = again;
		if (again) {
			reg_PC = (reg_PC - 2) & 0xFFFF;
		}
	}

	// One LDI/LDD step; step is 1 or -1.
	private void loadStep(final int step) {
		ram.writeByte(reg_DE, ram.readByte(reg_HL));
		reg_HL = (reg_HL + step) & 0xFFFF;
		reg_DE = (reg_DE + step) & 0xFFFF;
		reg_BC = (reg_BC - 1) & 0xFFFF;
		reg_F = (reg_F & (FLAG_S | FLAG_Z | FLAG_C)) | (reg_BC != 0 ? FLAG_PV : 0);
	}

	void LDI() {
		loadStep(1);
	}

	void LDD() {
		loadStep(-1);
	}

	void LDIR() {
		loadStep(1);
		repeat(reg_BC != 0);
	}

	void LDDR() {
		loadStep(-1);
		repeat(reg_BC != 0);
	}

	// One CPI/CPD step; returns true on a match.
	private boolean compareStep(final int step) {
		final int carry = reg_F & FLAG_C;
		sub8(ram.readByte(reg_HL), 0);
		reg_HL = (reg_HL + step) & 0xFFFF;
		reg_BC = (reg_BC - 1) & 0xFFFF;
		reg_F = (reg_F & (FLAG_S | FLAG_Z | FLAG_H | FLAG_N)) | carry
				| (reg_BC != 0 ? FLAG_PV : 0);
		return getZ();
	}

	void CPI() {
		compareStep(1);
	}

	void CPD() {
		compareStep(-1);
	}

	void CPIR() {
		repeat(!compareStep(1) && reg_BC != 0);
	}

	void CPDR() {
		repeat(!compareStep(-1) && reg_BC != 0);
	}

	// B - 1 and HL up or down; Z when B reaches 0, N set.
	private void ioStepEnd(final int step) {
		reg_HL = (reg_HL + step) & 0xFFFF;
		reg_F = (reg_F & ~FLAG_Z & 0xFF) | FLAG_N | (reg_BC < 0x100 ? FLAG_Z : 0);
	}

	private void inStep(final int step) {
		ram.writeByte(reg_HL, portRead(reg_BC));
		reg_BC = (reg_BC - 0x100) & 0xFFFF;
		ioStepEnd(step);
	}

	private void outStep(final int step) {
		reg_BC = (reg_BC - 0x100) & 0xFFFF;
		portWrite(reg_BC, ram.readByte(reg_HL));
		ioStepEnd(step);
	}

	void INI() {
		inStep(1);
	}

	void IND() {
		inStep(-1);
	}

	void INIR() {
		inStep(1);
		repeat(reg_BC >= 0x100);
	}

	void INDR() {
		inStep(-1);
		repeat(reg_BC >= 0x100);
	}

	void OUTI() {
		outStep(1);
	}

	void OUTD() {
		outStep(-1);
	}

	void OTIR() {
		outStep(1);
		repeat(reg_BC >= 0x100);
	}

	void OTDR() {
		outStep(-1);
		repeat(reg_BC >= 0x100);
	}
}
