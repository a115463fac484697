/*
 * Loads security-metadata.xml and checks how getOrCreateSecurityContext treats login features.
 * Each login feature gets a context whose class depends on that feature. The context is cached
 * under the feature name and is returned again on later calls. applicationSecurityContext keeps
 * the first context created.
 */
package oracle.adfmf.framework.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import oracle.adfmf.metadata.ApplicationDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityContextManagerTest {
    @Test
    public void loginFeaturesGetCachedContextsOfTheirKind() throws Exception {
        ApplicationDefinition.load("security-metadata.xml");
        // The map is static, so it is emptied here; the size check at the end then counts only the
        // contexts created in this test.
        SecurityContextManager.securityContextMap.clear();
        assertNull(SecurityContextManager.getCachedSecurityContext("mailLogin"));

        SecurityContext mail = SecurityContextManager.getOrCreateSecurityContext("mailLogin");
        assertEquals(IdmSecurityContext.class, mail.getClass());
        assertSame(mail, SecurityContextManager.getCachedSecurityContext("mailLogin"));
        assertSame(mail, SecurityContextManager.applicationSecurityContext);

        SecurityContext raw = SecurityContextManager.getOrCreateSecurityContext("rawLogin");
        assertEquals(RawIdmSecurityContext.class, raw.getClass());
        assertSame(raw, SecurityContextManager.getOrCreateSecurityContext("rawLogin"));
        assertSame(mail, SecurityContextManager.applicationSecurityContext);

        // Each of these keys must give null and add no cache entry, which the count of 2 below
        // confirms. The key is also the assertion message, so a failure names the key that broke.
        for (String key : new String[] { "", "NoCredentialStoreKey", "noConfig", "noFeature" })
            assertNull(key, SecurityContextManager.getOrCreateSecurityContext(key));
        assertEquals(2, SecurityContextManager.securityContextMap.size());
        assertTrue(SecurityContextManager.securityContextMap.keySet().containsAll(java.util.Arrays.asList("mailLogin", "rawLogin")));
    }
}
