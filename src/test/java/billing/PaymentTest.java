/*
 * Checks that a pay request reports to Lua listener function 7 as unpaid by default and as paid
 * once BillingService is set to pay for tests.
 */
package billing;

import static org.junit.Assert.assertTrue;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.LuaJavaBridge;
import org.cocos2dx.lua.LuaOutput;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private static final String PAY = "{\"func\":\"pay\",\"goodsname\":\"gold\",\"goodsprice\":6,\"goodsnumber\":1}";

    @Test
    public void payAnswersUnpaidUnlessTheTestSetsItPaid() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        LuaJavaBridge.setPlatfromListener(7);
        try (LuaOutput lua = new LuaOutput()) {
            LuaJavaBridge.callPlatformFunc(PAY);
            assertTrue(lua.afterGLThread().contains("[Lua] function#7(onPay|gold|unpaid)"));
            BillingService.setPaysForTest(true);
            LuaJavaBridge.callPlatformFunc(PAY);
            assertTrue(lua.afterGLThread().contains("[Lua] function#7(onPay|gold|paid)"));
        } finally {
            // Runs even when an assertion fails, so later tests see the unpaid default again.
            BillingService.setPaysForTest(false);
        }
    }
}
