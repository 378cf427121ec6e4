/*
 * Drives the API key through the bridge methods the page calls and checks their JSON replies. A
 * blank key is refused. A saved key reads back masked. No stored preference value contains the
 * key's digits. Clearing returns the status to unsaved. The second test checks that a legacy key
 * is taken only while no key is saved.
 */
package com.beldavio.webtoapk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;

/** Job 18: the DeepSeek API key, kept encrypted. */
public class ApiKeyTest extends AppTestBase {

    private static final String KEY = "sk-0123456789abcdef";

    @Test
    public void keyIsSavedEncryptedShownMaskedAndCleared() {
        assertEquals("{\"saved\":false,\"masked\":\"\"}", bridge.apiKeyStatus());
        assertEquals("{\"ok\":false,\"error\":\"无法加密保存 API Key\"}", bridge.saveApiKey("  "));
        assertEquals("{\"ok\":true}", bridge.saveApiKey(KEY));
        // The key has 19 characters, which gives four at each end: "sk-0", then "****", then
        // "cdef".
        assertEquals("{\"saved\":true,\"masked\":\"sk-0****cdef\"}", bridge.apiKeyStatus());
        for (Object stored : activity.getSharedPreferences("api_key", Context.MODE_PRIVATE).getAll().values()) {
            // Checks every value in the preferences file, so the key's middle digits must not
            // appear in plain text in any entry.
            assertFalse(String.valueOf(stored).contains("0123456789"));
        }
        assertEquals("{\"ok\":true}", bridge.clearApiKey());
        assertEquals("{\"saved\":false,\"masked\":\"\"}", bridge.apiKeyStatus());
    }

    @Test
    public void legacyKeyIsMigratedOnlyWhenNoneIsSaved() {
        assertEquals("{\"ok\":true}", bridge.migrateLegacyApiKey("sk-legacy-00001111"));
        assertEquals("{\"saved\":true,\"masked\":\"sk-l****1111\"}", bridge.apiKeyStatus());
        // A second legacy key is ignored yet still reports ok, so the mask keeps the first key's
        // ends.
        assertEquals("{\"ok\":true}", bridge.migrateLegacyApiKey(KEY));
        assertEquals("{\"saved\":true,\"masked\":\"sk-l****1111\"}", bridge.apiKeyStatus());
    }
}
