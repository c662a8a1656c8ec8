// Stand-in for the Macraigor JTAG API (reached through JNI on a real bench), its UsbWiggler USB
// interface and the MPC8xx board behind it, none of which can be had here. It simulates a
// big-endian MPC8xx core: 32-bit memory, registers, software breakpoints, a loader for 32-bit ELF
// images and an interpreter for the only instructions the board test runs, addi (li) and b.
// Only the members that BoardTest.MPC8xx calls are here.
package MacraigorApiPkg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MacraigorApi {

  static final long MASK = 0xFFFFFFFFL;  // only the low 32 bits of an address or register count
  static final List<String> ADDRESS_SPACES = List.of("PHYSICAL");
  static final String PROGRAM_COUNTER = "pc";
  static final int PC_INDEX = 32;  // the program counter follows gpr0 to gpr31 in the list
  static final int STEPS_PER_STATUS = 100;  // instructions run each GetStatus while running

  String Connection;  // the interface from SetConnection, null once released
  boolean Initialized;
  boolean Running;
  String Status = "Not Initialized";
  String Error = "";
  // Register names in list order: gpr0 to gpr31, the program counter, then spr0 to spr1023.
  final List<String> RegisterNames = new ArrayList<>();
  final long[] Registers;
  final Map<Long, Byte> Memory = new HashMap<>();
  final Map<Integer, Long> Breakpoints = new TreeMap<>();
  final Map<String, Long> ImageEntries = new HashMap<>();

  public MacraigorApi() {
    for (int i = 0; i < 32; i++)
      RegisterNames.add("gpr" + i);
    RegisterNames.add(PROGRAM_COUNTER);
    for (int i = 0; i < 1024; i++)
      RegisterNames.add("spr" + i);
    Registers = new long[RegisterNames.size()];
  }

  boolean Fail(String message) {
    Error = message;
    return false;
  }

  public String ErrorText() {
    return Error;
  }

  public String StatusText() {
    return Status;
  }

  public boolean SetConnection(String device, String port, String options) {
    Connection = device + " " + port;
    return true;
  }

  public boolean InitializeTarget(int speed, String[] cpuList) {
    if (Connection == null)
      return Fail("No connection set");
    for (String cpu : cpuList)
      if (!"MPC8XX".equals(cpu))
        return Fail("Unsupported CPU " + cpu);
    // A target that has just been initialized is running.
    Initialized = Running = true;
    return true;
  }

  public boolean ResetHaltTarget() {
    Running = false;
    return Initialized;
  }

  public void TerminateTarget() {
    Connection = null;
    Initialized = Running = false;
  }

  // Lets a running core go on for a bounded number of instructions, then reads its state.
  public boolean GetStatus() {
    for (int i = 0; Running && i < STEPS_PER_STATUS; i++)
      if (Step() && Breakpoints.containsValue(Registers[PC_INDEX]))
        Running = false;
    Status = !Initialized ? "Not Initialized" : Running ? "Running" : "Stopped";
    return Initialized;
  }

  public int DecodeAddressSpace(String name) {
    return ADDRESS_SPACES.indexOf(name);
  }

  // The upper half of an address is the address space field, which must be zero filled.
  boolean Physical(long address) {
    return address >>> 32 == 0 || Fail(String.format("Address %X is outside the 32-bit space", address));
  }

  // Memory is big-endian; bytes never written read as zero.
  void WriteBytes(long address, long value, int size) {
    for (int i = size - 1; i >= 0; i--, value >>= 8)
      Memory.put((address + i) & MASK, (byte) value);
  }

  long ReadBytes(long address, int size) {
    long value = 0;
    for (int i = 0; i < size; i++)
      value = value << 8 | Memory.getOrDefault((address + i) & MASK, (byte) 0) & 0xFF;
    return value;
  }

  public boolean WriteMemory(long address, int space, boolean fast, int[] data) {
    if (!Physical(address))
      return false;
    for (int i = 0; i < data.length; i++)
      WriteBytes(address + 4L * i, data[i], 4);
    return true;
  }

  public boolean WriteMemory(long address, int space, boolean fast, short[] data) {
    if (!Physical(address))
      return false;
    for (int i = 0; i < data.length; i++)
      WriteBytes(address + 2L * i, data[i], 2);
    return true;
  }

  public boolean WriteMemory(long address, int space, boolean fast, byte[] data) {
    if (!Physical(address))
      return false;
    for (int i = 0; i < data.length; i++)
      WriteBytes(address + i, data[i], 1);
    return true;
  }

  public boolean ReadMemory(long address, int space, byte[] data) {
    if (!Physical(address))
      return false;
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) ReadBytes(address + i, 1);
    return true;
  }

  public boolean ReadMemory(long address, int space, int[] data) {
    if (!Physical(address))
      return false;
    for (int i = 0; i < data.length; i++)
      data[i] = (int) ReadBytes(address + 4L * i, 4);
    return true;
  }

  // Writes test patterns over the bytes, waits, reads them back, then restores what was there.
  public boolean RAMTest(long address, int space, int bytes, int delayMs) {
    byte[] saved = new byte[bytes];
    if (!ReadMemory(address, space, saved))
      return false;
    try {
      for (int pattern : new int[] {0x00, 0xFF, 0x55, 0xAA}) {
        for (int i = 0; i < bytes; i++)
          WriteBytes(address + i, pattern, 1);
        Thread.sleep(delayMs);
        for (int i = 0; i < bytes; i++)
          if (ReadBytes(address + i, 1) != pattern)
            return Fail(String.format("RAM test failed at %08X", (address + i) & MASK));
      }
    } catch (InterruptedException e) {
      return Fail("RAM test interrupted");
    } finally {
      WriteMemory(address, space, false, saved);
    }
    return true;
  }

  public int GeneralPurposeRegisterListCount() {
    return PC_INDEX;
  }

  public String GeneralPurposeRegisterNameList(int index) {
    return RegisterNames.get(index);
  }

  public String GetProgramCounterName() {
    return PROGRAM_COUNTER;
  }

  // Reads or writes values.length registers in list order, starting at the one named first.
  boolean AccessRegisters(String first, long[] values, boolean write) {
    int start = RegisterNames.indexOf(first);
    if (start < 0 || start + values.length > Registers.length)
      return Fail("Unknown register " + first);
    for (int i = 0; i < values.length; i++)
      if (write)
        Registers[start + i] = values[i] & MASK;
      else
        values[i] = Registers[start + i];
    return true;
  }

  public boolean WriteRegister(String first, long[] values) {
    return AccessRegisters(first, values, true);
  }

  public boolean ReadRegister(String first, long[] values) {
    return AccessRegisters(first, values, false);
  }

  public boolean ReadGeneralPurposeRegisters(long[] values) {
    return AccessRegisters(RegisterNames.get(0), values, false);
  }

  // Runs the instruction at the program counter; an unknown one stops the core.
  boolean Step() {
    long address = Registers[PC_INDEX];
    int instruction = (int) ReadBytes(address, 4);
    if (instruction >>> 26 == 14) {  // addi rD,rA,SIMM, which is li when rA is 0
      int rA = instruction >>> 16 & 31;
      Registers[instruction >>> 21 & 31] = ((rA == 0 ? 0 : Registers[rA]) + (short) instruction) & MASK;
      Registers[PC_INDEX] = (address + 4) & MASK;
    } else if ((instruction & 0xFC000003) == 0x48000000) {  // b, relative to its own address
      Registers[PC_INDEX] = (address + (instruction << 6 >> 6)) & MASK;
    } else {
      Running = false;
      return Fail(String.format("Unknown instruction %08X at %08X", instruction, address));
    }
    return true;
  }

  public boolean RunTargetFromAddress(long address) {
    Registers[PC_INDEX] = address & MASK;
    return RunTargetFromPC();
  }

  public boolean RunTargetFromPC() {
    Running = Initialized;
    return Initialized || Fail("Target not initialized");
  }

  public void StopTarget() {
    Running = false;
  }

  // Runs count instructions, breakpoints aside; the program counter after them goes in pcCause[0].
  public boolean SingleStep(int count, long[] pcCause) {
    for (int i = 0; i < count; i++)
      if (!Step())
        return false;
    pcCause[0] = Registers[PC_INDEX];
    return true;
  }

  public boolean SetSoftwareBreakpoint(int slot, int space, long address) {
    Breakpoints.put(slot, address & MASK);
    return true;
  }

  public boolean ClearSoftwareBreakpoint(int slot) {
    return Breakpoints.remove(slot) != null;
  }

  public boolean BreakpointMatchesThisAddress(long address, int[] slotOut, boolean[] isSoftwareOut) {
    for (Map.Entry<Integer, Long> breakpoint : Breakpoints.entrySet())
      if (breakpoint.getValue() == (address & MASK)) {
        slotOut[0] = breakpoint.getKey();
        isSoftwareOut[0] = true;
        return true;
      }
    return false;
  }

  // Writes the loadable segments of a 32-bit big-endian ELF file to their physical addresses.
  public boolean DownloadImage(String file, int space, int width) {
    ImageEntries.remove(file);
    try {
      ByteBuffer elf = ByteBuffer.wrap(Files.readAllBytes(Paths.get(file)));
      if (elf.getInt(0) != 0x7F454C46 || elf.get(4) != 1 || elf.get(5) != 2)
        return Fail(file + " is not a 32-bit big-endian ELF file");
      for (int i = 0; i < elf.getShort(0x2C); i++) {
        int header = elf.getInt(0x1C) + i * elf.getShort(0x2A);
        if (elf.getInt(header) != 1)  // only PT_LOAD segments are loaded
          continue;
        int offset = elf.getInt(header + 0x04), fileSize = elf.getInt(header + 0x10);
        for (int b = 0; b < elf.getInt(header + 0x14); b++)
          WriteBytes(elf.getInt(header + 0x0C) + b, b < fileSize ? elf.get(offset + b) : 0, 1);
      }
      ImageEntries.put(file, elf.getInt(0x18) & MASK);
      return true;
    } catch (IOException | IndexOutOfBoundsException e) {
      return Fail("Cannot load " + file + ": " + e);
    }
  }

  public long LoadImageStartsAt(String file) {
    return ImageEntries.getOrDefault(file, -1L);
  }
}
