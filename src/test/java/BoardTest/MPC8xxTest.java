package BoardTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.manipulation.Filter;

// Runs the checks of MPC8xx through JUnitCore, as its main does, against the simulated target.
public class MPC8xxTest {

  // Runs only the named checks of MPC8xx, in the class's own order.
  static Result Run(String... checks) {
    List<String> names = Arrays.asList(checks);
    Result result = new JUnitCore().run(Request.aClass(MPC8xx.class).filterWith(new Filter() {
      public boolean shouldRun(Description description) {
        return names.contains(description.getMethodName());
      }

      public String describe() {
        return "checks " + names;
      }
    }));
    assertEquals("checks run", checks.length, result.getRunCount());
    return result;
  }

  static void AssertPasses(String... checks) {
    Result result = Run(checks);
    assertTrue(result.getFailures().toString(), result.wasSuccessful());
  }

  // Each check but ConnectToTarget runs after it, on the target it connected.
  @Test
  public void ConnectToTarget() {
    AssertPasses("ConnectToTarget");
  }

  @Test
  public void SetupTarget() {
    AssertPasses("ConnectToTarget", "SetupTarget");
  }

  @Test
  public void CpuRegistersTest() {
    AssertPasses("ConnectToTarget", "CpuRegistersTest");
  }

  @Test
  public void WriteThenReadMemory() {
    AssertPasses("ConnectToTarget", "WriteThenReadMemory");
  }

  @Test
  public void RAMTest() {
    AssertPasses("ConnectToTarget", "RAMTest");
  }

  @Test
  public void InsertAndRunOpcodesTest() {
    AssertPasses("ConnectToTarget", "InsertAndRunOpcodesTest");
  }

  @Test
  public void RunProgram() {
    AssertPasses("ConnectToTarget", "RunProgram");
  }

  @Test
  public void CheckWithoutConnectToTargetFails() {
    assertFalse(Run("SetupTarget").wasSuccessful());
  }
}
