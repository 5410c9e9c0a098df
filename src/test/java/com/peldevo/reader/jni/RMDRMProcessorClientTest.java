/*
 * Tests DRMProcessorClient against a licence server that refuses its requests. Before each test,
 * the application's static m_jni field is cleared, initializeRMSDK starts the engine, and a
 * listener collects the error strings of activation and deactivation into one set. Operations are
 * submitted to the engine, and the test waits for each one to finish. One test checks that a
 * refused activation reports one error and writes no activation file. The other writes an
 * activation file by hand, has the client reload it, and checks that it counts as activated while
 * deactivation is refused.
 */
package com.peldevo.reader.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.peldevo.reader.DLReaderApplication;
import com.peldevo.reader.DRMProcessorClient;
import com.peldevo.reader.DRMProcessorClientAdapter;
import com.peldevo.reader.R;
import com.peldevo.reader.StorageUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The licence server (its stand-in) refuses; the device's activations are what it already holds. */
@RunWith(RobolectricTestRunner.class)
public class RMDRMProcessorClientTest {

    private DLReaderApplication app;
    private File activationFile;
    /**
     * A set, so an error reported twice counts once. A size of 1 means one distinct error.
     */
    private final Set<String> errors = new HashSet<String>();

    @Before
    public void startEngine() {
        app = (DLReaderApplication) RuntimeEnvironment.getApplication();
        // Each test is a fresh device: the engine is started again on its folders.
        ReflectionHelpers.setStaticField(DLReaderApplication.class, "m_jni", null);
        app.initializeRMSDK();
        // The engine's activation file in its XML storage folder. Each test checks it or writes
        // it.
        activationFile = new File(new StorageUtil(app).getXMLFileStoragePath(), "activation.xml");
        DRMProcessorClient.getInstance().registerListener(new DRMProcessorClientAdapter() {
            @Override
            public void onActivationFinished(Set<String> e) {
                errors.addAll(e);
            }

            @Override
            public void onDeactivationFinished(Set<String> e) {
                errors.addAll(e);
            }
        });
    }

    private void onEngine(Runnable r) throws Exception {
        // get() blocks until the operation has run on the engine. It rethrows any failure inside
        // it, an assertion included, wrapped in an ExecutionException, so that failure fails the
        // test.
        DLReaderApplication.submitRMSDKOperation(r).get();
    }

    @Test
    public void activationIsRefusedThroughTheErrorCallbackAndLeavesNoActivation() throws Exception {
        onEngine(() -> DRMProcessorClient.getInstance().activateDevice("LIB:USER", "secret", "Velvitro"));

        assertEquals(1, errors.size());
        String error = errors.iterator().next();
        // The reported error maps to a specific message, not to the general fallback text.
        assertNotEquals(app.getString(R.string.general_error), app.formatErrorMessage(error));
        // Even two copies of the error joined by spaces still format to a message rather than
        // null.
        assertNotNull(app.formatErrorMessage(error + "  " + error));
        assertFalse(DRMProcessorClient.getInstance().isDeviceActivated());
        // The refused activation left no file behind.
        assertFalse(activationFile.exists());
    }

    @Test
    public void earlierActivationOnTheDeviceCountsAndDeactivationIsRefused() throws Exception {
        try (FileWriter w = new FileWriter(activationFile)) {
            w.write("<activationInfo><activation user=\"urn:uuid:5e3c0a6e-0d7e-4f3b-9a53-1f0c2a9b7d11\""
                    + " username=\"USER\" authProvider=\"Velvitro\" userCertificate=\"AQI=\""
                    + " authenticationCertificate=\"AwQ=\"/><activation user=\"urn:uuid:anon\"/></activationInfo>");
        }
        // The client reads the device's activations again from the file written above.
        onEngine(() -> DRMProcessorClient.getInstance().updateActivationRecords());
        DRMProcessorClient drm = DRMProcessorClient.getInstance();
        assertTrue(drm.isDeviceActivated());
        // Both activation elements count, including the one without credentials.
        assertEquals(2, drm.getActivations().size());
        // Only the element with credentials is listed here, and its username is USER.
        assertEquals("USER", drm.getActivationsWithCredentials().get(0).getUsername());

        // The call itself returns true. The refusal comes through the error callback instead.
        onEngine(() -> assertTrue(drm.deactivateDevice("LIB:USER", "Velvitro", "secret")));

        assertEquals(1, errors.size());
        assertNotEquals(app.getString(R.string.general_error), app.formatErrorMessage(errors.iterator().next()));
        // The refused deactivation keeps the activation from the file.
        assertTrue(drm.isDeviceActivated());
    }
}
