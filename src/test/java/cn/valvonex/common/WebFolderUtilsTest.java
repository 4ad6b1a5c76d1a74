/*
 * Checks that web-folder secrets are saved encrypted and read back by id. An entry of "\n" plus a
 * number only sets the id in the holder, and the next plain entry is stored under that id. The raw
 * file must not contain either secret in plain form. WebFolderUIUtils.loadSecrets must read the
 * same map.
 */
package cn.valvonex.common;

import android.content.Context;

import cn.valvonex.storage.WebFolderUIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebFolderUtilsTest {
    @Test
    public void secretsAreStoredEncryptedAndReadBackById() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int[] idHolder = {0};
        // "\n<id>" only picks the id that the next value is stored under.
        assertTrue(WebFolderUtils.saveEntry(context, Collections.EMPTY_MAP, idHolder, "\n5"));
        assertEquals(5, idHolder[0]);
        // Choosing an id writes nothing, so the secrets file does not exist yet.
        assertFalse(WebFolderUtils.secretsFile(context).exists());

        assertTrue(WebFolderUtils.saveEntry(context, Collections.EMPTY_MAP, idHolder, "pa55-w0rd"));
        // A mutable copy is made so that it can be passed back in as the existing map when id 9 is
        // added.
        Map secrets = new HashMap(WebFolderUtils.readSecrets(context));
        assertEquals("pa55-w0rd", secrets.get(5));
        assertTrue(WebFolderUtils.saveEntry(context, secrets, new int[]{9}, "other"));

        // ISO-8859-1 maps each byte to one char, so contains() finds a plaintext secret if its
        // bytes appear anywhere in the file.
        String onDisk = new String(Files.readAllBytes(WebFolderUtils.secretsFile(context).toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(onDisk.contains("pa55-w0rd"));
        assertFalse(onDisk.contains("other"));
        Map readBack = WebFolderUtils.readSecrets(context);
        assertEquals("pa55-w0rd", readBack.get(5));
        assertEquals("other", readBack.get(9));
        // The settings dialog reads the same file the same way.
        assertEquals(readBack, WebFolderUIUtils.loadSecrets(context));
    }
}
