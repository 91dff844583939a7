package jp.obtarel.nbpfshellappsdk.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesPipelineTest {
    @Test
    public void resourceOfRJavaResolvesByName() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0x7f09002b, context.getResources().getIdentifier("ralnevan_sas_ok", "string", context.getPackageName()));
        assertEquals("OK", context.getString(0x7f09002b));
    }
}
