package BoardTest;

import MacraigorApiPkg.MacraigorApi;

import UnsignedNumberPkg.UnsignedNumber;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MPC8xx {

  /**
   * This one instance is shared by every test. All tests except ConnectToTarget start by requiring
   * the target to be connected and "Stopped".
   */
  static MacraigorApi MacraigorApiJni;
  static final long RAM_START = 0xFF002000L;
  static final int RAM_SIZE = 4096;
  static final String MACRAIGOR_JTAG_DEVICE = "UsbWiggler";
  static final String USB_PORT = "USB0";
  static final int JTAG_SPEED = 2;
  
  /**
   * Runs the tests in this class through JUnitCore without an IDE.
   */
  public static void main(String[] args){
    JUnitCore.main(MPC8xx.class.getName());
  }
  
  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
    // Only the API object is created here. The connection and reset happen in ConnectToTarget.
    MacraigorApiJni = new MacraigorApi();
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // Releases the target once after all tests, whatever state they left it in.
    MacraigorApiJni.TerminateTarget();
  }

  @Test
  public void ConnectToTarget() {
    String[] CPU_LIST = {"MPC8XX"};
    boolean result;
    assertTrue("Set Connection " + MacraigorApiJni.ErrorText(),
               MacraigorApiJni.SetConnection(MACRAIGOR_JTAG_DEVICE, 
                                             USB_PORT, ""));
    assertTrue("Intialize Target " + MacraigorApiJni.ErrorText(),
               MacraigorApiJni.InitializeTarget(JTAG_SPEED, CPU_LIST));
    //Note: to this point the process will be in Run mode, reset 
    //to put halt the target core in a known state
    assertTrue("ResetTarget", MacraigorApiJni.ResetHaltTarget());
    //Move the IMMR register to 0xFF000000L
    long[] immr_value = {0xFF00L<<16};
    result = MacraigorApiJni.WriteRegister("spr638", immr_value);
    assertTrue("Write IMMR " + MacraigorApiJni.ErrorText(), result);
    int []  sypcr_value = {0xFFFFFF88};
    //Note: Macraigor code always assumes that the address space field
    //is not used and zero filled.
    result=MacraigorApiJni.WriteMemory(0xFF000004L,
                                       MacraigorApiJni.DecodeAddressSpace("PHYSICAL"),
                                       false, 
                                       sypcr_value);
    assertTrue("Write SYPCR " + MacraigorApiJni.ErrorText(), result);
    // Every status check in this class follows a GetStatus call, and StatusText is compared only
    // after it.
    MacraigorApiJni.GetStatus();
    //Check that the system is halted
    assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());
    assertThat("Verify connection", MacraigorApiJni.StatusText(), is("Stopped"));
    assertThat("Verify connection", MacraigorApiJni.StatusText(), 
               is(not("Running"))); 
  }
  
  @Test
  public void SetupTarget() {
    MacraigorApiJni.GetStatus();
    assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText()); 
    //Write a word, a halfword and a byte at the start of RAM
    int [] int_mm_register_value = {0xAABBCCDD};
    // Three writes go to the same RAM_START with int, short and byte arrays, so the array type
    // picks the access width. Each later write overwrites the leading bytes of the one before, and
    // only the return values are checked.
    assertTrue("Write mm reg" + MacraigorApiJni.ErrorText(), 
    MacraigorApiJni.WriteMemory(RAM_START,
                                MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
                                false, 
                                int_mm_register_value));
    short [] short_mm_register_value = {0x1122};
    assertTrue("Write mm reg" + MacraigorApiJni.ErrorText(),  
    MacraigorApiJni.WriteMemory(RAM_START, 
                                MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
                                false, 
                                short_mm_register_value));
    byte [] byte_mm_register_value = {(byte)0xde};
    assertTrue("Write mm reg" + MacraigorApiJni.ErrorText(),
    MacraigorApiJni.WriteMemory(RAM_START,
                                MacraigorApiJni.DecodeAddressSpace("PHYSICAL"), 
                                false, 
                                byte_mm_register_value));
  }

  @Test
  public void CpuRegistersTest() {
    // The array sizes come from the API's register list, so they follow the CPU selected at
    // InitializeTarget.
    String [] gp_register_names = new String [MacraigorApiJni.GeneralPurposeRegisterListCount()];
    long [] register_list_expected = new long [gp_register_names.length];
    long [] register_actual = new long [gp_register_names.length];
    MacraigorApiJni.GetStatus();
    assertThat("CPU in CPU Register Test",
               MacraigorApiJni.StatusText(), is("Stopped"));
    for (int i =0; i < gp_register_names.length; i++) {
      gp_register_names[i] = MacraigorApiJni.GeneralPurposeRegisterNameList(i);
      register_list_expected[i] = i;
    }
    //Strangely enough 0 is not a good general purpose register
    //to test since it is so tightly
    //integrated with the system, so put a different  value in register 0
    register_list_expected[0] = 0xDEADBEEFL; 
    //Write the values to registers, then read them back to verify them
    boolean result = MacraigorApiJni.WriteRegister(gp_register_names[0], 
                                       register_list_expected);
    assertTrue("CPU Register Test, Write Registers " + MacraigorApiJni.ErrorText(),
               result);
    result = MacraigorApiJni.ReadGeneralPurposeRegisters(register_actual);
    assertTrue("CPU Register Test, Read Registers " + MacraigorApiJni.ErrorText(),
               result);
        
    assertArrayEquals("CPU Register Test, Compare Register Values", 
                      register_list_expected, 
                      register_actual);
    assertThat("CPU Register Test, Compare Register Values", 
               register_actual, 
               is(register_list_expected));
    //Wasn't sure how the assertArrayEquals test worked with large values, so
    //just to be sure, check explicitly.
    for (int i = 0; i < MacraigorApiJni.GeneralPurposeRegisterListCount(); i++)
      assertEquals("CPU Register Test : " + gp_register_names[i],
                   UnsignedNumber.LongToHexString(register_list_expected[i]),
                   UnsignedNumber.LongToHexString(register_actual[i]));
  }        
    
  @Test
  public void WriteThenReadMemory() {
    //Initialize memory (byte at a time) to certain known values
    /*It is potential to write a larger size memory at a time
    * then have a separate test to look for addresses that are
    * incorrect during one of the writes.  Depending on how
    * Macraigor manages memory writes, the larger memory writes
    * can be much faster, but JUnit is not very good about giving 
    * meaningful information when a failure occurs.
    */
    
    byte [] write_array = new byte [100];
    byte [] read_array  = new byte [100];
    MacraigorApiJni.GetStatus();
    //Stop test if can't stop the processor.  (brute-force error checking)
    assertThat("WriteThenReadMemory", MacraigorApiJni.StatusText(), 
               is("Stopped"));  
    //Fill the buffer with known values and write it starting at RAM_START
    for (int i =0; i < write_array.length; i++) {
      // Values 0 to 99 fit in a byte, so each location holds its own offset from RAM_START.
      write_array[i] = (byte)i;
    }
    boolean result = MacraigorApiJni.WriteMemory(RAM_START, 
                                 MacraigorApiJni.DecodeAddressSpace("PHYSICAL"),
                                 true, //Use the fastest memory write method availiable
                                 write_array);
    assertTrue("WriteMemory " + MacraigorApiJni.ErrorText(), 
               result);
    result = MacraigorApiJni.ReadMemory(RAM_START, 
                                 MacraigorApiJni.DecodeAddressSpace("PHYSICAL"),
                                 read_array);
    assertTrue("Read Memory " + MacraigorApiJni.ErrorText(), 
                           result);
    //Below here is the verification
    assertArrayEquals("RAM Test", write_array, read_array); 
    assertThat("RAM Test", read_array, is(write_array));
    //Verify each location to give a more useful report when an error occurs
    for (int i =0; i < read_array.length; i++) {
      UnsignedNumber.ZeroFill(true);  //Technically unnecessary, but it doesn't hurt
      // ZeroFill is global state in UnsignedNumber. It is turned off again after each compare so
      // other hex output keeps its normal format.
      assertThat("RAM Test at " +  UnsignedNumber.LongToHexString(RAM_START + i), 
                 UnsignedNumber.ByteToHexString(read_array[i]), 
                 is(UnsignedNumber.ByteToHexString(write_array[i])));
      UnsignedNumber.ZeroFill(false);
    }
  }
 
  @Test
  public void RAMTest() { 
    MacraigorApiJni.GetStatus();
    //Check that the system is stopped
    assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText()); 
    boolean result=MacraigorApiJni.RAMTest(RAM_START, 
                               MacraigorApiJni.DecodeAddressSpace("PHYSICAL"),
                               4, //Nubmer of bytes between read and write
                               100); //Time (M-seconds) to delay
    assertTrue("RamTest " + MacraigorApiJni.ErrorText(), result);

      
  }
    
  @Test
  public void InsertAndRunOpcodesTest() {
    int [] opcodes = {0x38000000, 0x38200001,
                      0x38400002, 0x38600003,
                      0x38800004, 0x4BFFFFF0}; 
    String [] gp_register_names = new String [MacraigorApiJni.GeneralPurposeRegisterListCount()];
    long [] gp_register_values = new long [gp_register_names.length];
    MacraigorApiJni.GetStatus();
    //Stop test if can't stop the processor.  (brute-force error checking)
    assertEquals("Target Should be halted", "Stopped", MacraigorApiJni.StatusText());    
    for (int i =0; i < gp_register_names.length; i++) {
      gp_register_names[i] = MacraigorApiJni.GeneralPurposeRegisterNameList(i);
      gp_register_values[i] = 0xDEADBEEFL; 
    }
    boolean result = MacraigorApiJni.WriteRegister(gp_register_names[0], 
                                       gp_register_values);
    assertTrue("InsertAndRunOpcodesTest," + "Write Registers " + MacraigorApiJni.ErrorText(),
               result);
    // The opcodes go into RAM_START as 32-bit words, overwriting the bytes written there by other
    // tests. Every register was preset to 0xDEADBEEF, so a register only matches its index below
    // if this program wrote it.
    result = MacraigorApiJni.WriteMemory(RAM_START, 
                                 MacraigorApiJni.DecodeAddressSpace("PHYSICAL"),
                                 true, //Use the fastest memory write method availiable
                                 opcodes);
    assertTrue("InsertAndRunOpcodesTest," + "Write Memory " + MacraigorApiJni.ErrorText(),
               result);
    result = MacraigorApiJni.RunTargetFromAddress(RAM_START);
    assertTrue("InsertAndRunOpcodesTest," + "Run " + MacraigorApiJni.ErrorText(),
               result);
    //The test code will put the system in an infinite loop until
    //halted by the test system.  Verify that the system is running then
    //stop the system.  Then read the genral purpose registers 0-3;
    MacraigorApiJni.GetStatus();
    // The program has to end in a loop, so the core is still Running when polled here. If the
    // program stops by itself, this check fails.
    assertThat("InsertAndRunOpcodesTest", MacraigorApiJni.StatusText(), 
               is("Running"));
    MacraigorApiJni.StopTarget();
    MacraigorApiJni.GetStatus();
    assertThat("InsertAndRunOpcodesTest", MacraigorApiJni.StatusText(), 
               is(not("Running")));
    result = MacraigorApiJni.ReadRegister(gp_register_names[0], 
                                           gp_register_values);
    assertTrue("InsertAndRunOpcodesTest," + "ReadRegister " + MacraigorApiJni.ErrorText(),
               result);
    // Only registers 0 to 3 are checked, and each must equal its own index.
    for (int i=0; i<4; i++) {
      assertThat("RegisterMismatch" + gp_register_names[i], 
                 gp_register_values[i],
                 is((long)i));
    }
  }
  
  @Test (timeout=10000)
  public void RunProgram() {
    int space = MacraigorApiJni.DecodeAddressSpace("PHYSICAL");
    long [] CurrentAddress = new long [1];
    long [] TestRegister = new long [1];
    int [] BreakPointNumber = new int [1];
    boolean [] SWBreakPoint = new boolean [1];
    String LOAD_IMAGE_FILENAME= "test.elf";
    // These addresses belong to the test.elf image and must be updated if it is rebuilt. They are
    // offsets 0x30, 0x160 and 0x188 from RAM_START, all inside the 4096-byte RAM.
    long BREAK_AT_MAIN_ADDRESS = 0xFF002030L;
    long BREAK_AT_EXIT_ADDRESS = 0xFF002160L;
    long VARIABLE_ADDRESS = 0xFF002188L;
    MacraigorApiJni.GetStatus();
    //Check that the system is halted
    assertThat("Start of Run Program, Get Status",
               MacraigorApiJni.StatusText(),
               is("Stopped")); 
    //Load the file, then verify the load
    boolean result = MacraigorApiJni.DownloadImage(LOAD_IMAGE_FILENAME, 
                                  space,
                                  4);
    assertTrue("Download " + MacraigorApiJni.ErrorText(), result);
    //Check load arguments to make sure the download really succeeded
    long StartAddress = MacraigorApiJni.LoadImageStartsAt(LOAD_IMAGE_FILENAME);
    // A start address of -1 means the image did not load.
    assertThat("Start Address for Run Program", StartAddress,
               is(not(-1L)));
    //Set a break point at main and another at exit
    assertTrue("Setting Breakpoint", MacraigorApiJni.SetSoftwareBreakpoint(0, 
                                                        space, 
                                                        BREAK_AT_MAIN_ADDRESS));
    assertTrue("Set Software breakpoint", MacraigorApiJni.SetSoftwareBreakpoint(1, 
                                                        space, 
                                                        BREAK_AT_EXIT_ADDRESS));
    //Run from start address, then poll the status for a limited number
    //of times until the program stops
    result = MacraigorApiJni.RunTargetFromAddress(StartAddress);
    assertTrue("Run from start address " + MacraigorApiJni.ErrorText(), 
               result);    
    // The loop stops early on "Stopped" or after 1000 polls. The timeout of 10000 ms on this test
    // covers the whole run, polling included.
    int i = 1000;
    do {
      MacraigorApiJni.GetStatus();
      i--;
    } while(!"Stopped".equals(MacraigorApiJni.StatusText()) && i > 0);
    // After polling, any status except "Running" passes. The breakpoint checks below decide
    // whether the stop was the right one.
    assertThat("Program RUN test never stopped : " + MacraigorApiJni.StatusText(), 
               MacraigorApiJni.StatusText(), is(not("Running")));
    result = MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(), 
                          CurrentAddress);
    assertTrue("Read PC " + MacraigorApiJni.ErrorText(), result);
    System.out.print("Processor stopped at Main : 0x" +
                     UnsignedNumber.LongToHexString(CurrentAddress[0]) + "\n");
    //Verify that we are really stopped at one of the proper software breakpoints
    assertTrue("Program RUN missed software breakpoint at " + 
               UnsignedNumber.LongToHexString(BREAK_AT_MAIN_ADDRESS), 
               MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0], 
                                                   BreakPointNumber, 
                                                   SWBreakPoint));   
    // BreakpointMatchesThisAddress writes into the single-element arrays, telling which slot
    // matched and whether it is a software breakpoint. Slot 0 is the one set at main.
    assertTrue("Program RUN Did not hit proper breakpoint",
               SWBreakPoint[0] && BreakPointNumber[0] == 0);

    //Verify register 0, which should be zero
    MacraigorApiJni.ReadRegister("gpr0", TestRegister);
    assertThat("Program RUN register test", TestRegister[0], is(0L));
    //Verify variable
    int [] memory_value =new int [1];
    result = MacraigorApiJni.ReadMemory(VARIABLE_ADDRESS, space, memory_value);    
    assertTrue("Read Memory " + MacraigorApiJni.ErrorText(), result);
    assertThat("variable test", memory_value[0], is(0x66667777));    
    //Test single step here
    MacraigorApiJni.ClearSoftwareBreakpoint(0);
    long [] pc_cause_registers = new long [2];
    assertTrue ("Single Step ", MacraigorApiJni.SingleStep(1, pc_cause_registers));
    // pc_cause_registers[0] holds the PC after the step. One 4-byte instruction moves it from main
    // to main + 4, which assumes the instruction at main does not branch.
    assertThat("Single Step stepped more than one opcode", 
               pc_cause_registers[0], is(CurrentAddress[0]+4));
    
    result = MacraigorApiJni.RunTargetFromPC();
    assertTrue("RunFromPC " + MacraigorApiJni.ErrorText(), result);
    //Poll the current status of the processor, if it
    //does not stop after a reasonable amount of time, exit with an error
    i = 1000;
    do {
      MacraigorApiJni.GetStatus();
      i--;
    } while(!"Stopped".equals(MacraigorApiJni.StatusText()) && i > 0);
    assertThat("Program RUN test never stopped : " + MacraigorApiJni.StatusText(), 
               MacraigorApiJni.StatusText(), is(not("Running")));    
    MacraigorApiJni.ReadRegister(MacraigorApiJni.GetProgramCounterName(), 
                                           CurrentAddress);
    assertTrue("Program RUN missed software breakpoint at " + 
               UnsignedNumber.LongToHexString(BREAK_AT_EXIT_ADDRESS), 
               MacraigorApiJni.BreakpointMatchesThisAddress(CurrentAddress[0], 
                                                   BreakPointNumber, 
                                                   SWBreakPoint));
    // Slot 1 is the breakpoint at exit, so reaching here means the run continued past main to
    // exit.
    assertTrue("Program RUN Did not hit proper breakpoint",
               SWBreakPoint[0] && BreakPointNumber[0] == 1);
    
    System.out.print("Processor stopped at Exit : 0x" +
                     UnsignedNumber.LongToHexString(CurrentAddress[0]) + "\n");
    MacraigorApiJni.ClearSoftwareBreakpoint(1);
  }

}
