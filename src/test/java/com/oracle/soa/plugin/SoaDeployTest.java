/*
 * Exercises the deploy goal against a local DeployServer, started once for the class, which stores
 * uploaded files under a temporary server folder. Each test builds a SoaDeploy with the server
 * URL, the user and fixed defaults, and points it at a small generated archive. It then checks
 * either the files the server kept or the goal's failure message. The last test reads the built
 * plugin descriptor instead of running the goal.
 */
package com.oracle.soa.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.Parameter;
import org.apache.maven.plugin.descriptor.PluginDescriptorBuilder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import soa.standin.DeployServer;

public class SoaDeployTest {
    /**
     * All tests in the class share this folder, so every archive name must be unique: newFile
     * throws when the file already exists. That is why the tests use sca_Demo_rev1.0.jar,
     * plan.xml, app.ear, a.jar and b.jar.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static String serverUrl;
    private static File serverDir;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, and the socket is closed so that
        // DeployServer can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        serverDir = tmp.newFolder("server");
        DeployServer.main(new String[] {String.valueOf(port), "deployer", "secret1",
                                        serverDir.getPath()});
        // DeployServer's context is "/", so it answers on every path, and /deployer only sets the
        // path the client posts to.
        serverUrl = "http://localhost:" + port + "/deployer";
    }

    @Test
    public void deploySendsTheArchiveAndPlanToTheFolder() throws Exception {
        File sar = archive("sca_Demo_rev1.0.jar");
        File plan = archive("plan.xml");
        SoaDeploy deploy = deploy("secret1", sar);
        deploy.folder = "demo";
        deploy.configplan = plan.getPath();
        deploy.execute();

        // The stored archive must match byte for byte under the folder named by the folder
        // parameter.
        assertArrayEquals(Files.readAllBytes(sar.toPath()),
                          Files.readAllBytes(new File(serverDir, "demo/sca_Demo_rev1.0.jar").toPath()));
        assertTrue(new File(serverDir, "demo/plan.xml").isFile());
    }

    @Test
    public void folderFallsBackToThePartition() throws Exception {
        // folder keeps the value "default" here, yet the archive is expected under the partition's
        // folder p1.
        SoaDeploy deploy = deploy("secret1", archive("app.ear"));
        deploy.partition = "p1";
        deploy.execute();

        assertTrue(new File(serverDir, "p1/app.ear").isFile());
    }

    @Test
    public void rejectedOrMissingCredentialsFailTheGoal() throws Exception {
        // The server answers 401 with its text, and the goal's message joins that status code and
        // that text.
        assertFails(deploy("wrong", archive("a.jar")),
                    "---->response code=401, error:user or password not accepted");
        // An empty password fails with the goal's own message rather than the server's 401 text.
        assertFails(deploy("", archive("b.jar")), "user and/or password properties missing");
    }

    /** The deploy goal's parameters as Maven reads them from the built plugin descriptor. */
    @Test
    public void descriptorReadsRegenerateRuleBaseAndRequiresTheArchive() throws Exception {
        MojoDescriptor mojo = new PluginDescriptorBuilder().build(new InputStreamReader(
            SoaDeploy.class.getResourceAsStream("/META-INF/maven/plugin.xml"), "UTF-8"))
            .getMojo("deploy");
        Parameter regenerate = mojo.getParameterMap().get("regenerateRuleBase");
        assertEquals("${regenerateRuleBase}", regenerate.getExpression());
        assertTrue(mojo.getParameterMap().get("sarLocation").isRequired());
    }

    /**
     * This sets the package-visible fields directly. forceDefault is true, and partition and
     * folder are both "default" unless a test overrides them.
     */
    private static SoaDeploy deploy(String password, File archive) {
        SoaDeploy deploy = new SoaDeploy();
        deploy.serverUrl = serverUrl;
        deploy.user = "deployer";
        deploy.password = password;
        deploy.partition = "default";
        deploy.folder = "default";
        deploy.forceDefault = true;
        deploy.timeout = -1;
        deploy.sarLocation = archive.getPath();
        return deploy;
    }

    private static File archive(String name) throws Exception {
        File file = tmp.newFile(name);
        // The content embeds the name, so every archive differs and the byte comparison would
        // catch a wrong file.
        Files.write(file.toPath(), ("content of " + name).getBytes("UTF-8"));
        return file;
    }

    private static void assertFails(SoaDeploy deploy, String message) {
        try {
            deploy.execute();
            fail("expected: " + message);
        } catch (MojoExecutionException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
