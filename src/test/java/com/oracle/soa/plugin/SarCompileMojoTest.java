/*
 * Runs the compile goal twice on one composite file in a temporary project. The first run uses a
 * well-formed composite and must pass, and the second uses a truncated copy and must fail with the
 * validator's exit value. The mojo is built by hand with its fields filled through reflection, and
 * its plugin artifacts point at the stub jar that holds ValidateComposite.
 */
package com.oracle.soa.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import oracle.soa.scac.ValidateComposite;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.DefaultArtifact;
import org.apache.maven.artifact.handler.DefaultArtifactHandler;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SarCompileMojoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void compilePassesAValidCompositeAndFailsABrokenOne() throws Exception {
        File composite = new File(tmp.newFolder("SOA"), "composite.xml");
        write(composite, "<composite name=\"Demo\" xmlns=\"http://xmlns.oracle.com/sca/1.0\"/>");
        compileMojo().execute();

        // The start tag is never closed, so parsing fails and the stub validator exits with 1,
        // which the goal reports in its message.
        write(composite, "<composite name=\"Demo\"");
        try {
            compileMojo().execute();
            fail("a broken composite must fail the build");
        } catch (MojoExecutionException e) {
            assertEquals("SOA COMPILE FAILED with value: 1", e.getMessage());
        }
    }

    /** The mojo as Maven sets it up, its plugin artifacts holding the soa-stubs jar. */
    private SarCompileMojo compileMojo() throws Exception {
        MavenProject project = new MavenProject();
        // A pom file in the temporary root gives the project its base folder there.
        project.setFile(new File(tmp.getRoot(), "pom.xml"));
        Artifact stubs = new DefaultArtifact("com.oracle.soa.plugin", "soa-stubs", "1.0-SNAPSHOT",
                                             Artifact.SCOPE_COMPILE, "jar", null,
                                             new DefaultArtifactHandler("jar"));
        // This points the artifact at the jar or class folder that ValidateComposite was loaded
        // from, found through its code source.
        stubs.setFile(new File(ValidateComposite.class.getProtectionDomain().getCodeSource()
                               .getLocation().toURI()));
        SarCompileMojo mojo = new SarCompileMojo();
        set(mojo, "project", project);
        set(mojo, "scacInputDir", new File(tmp.getRoot(), "SOA"));
        set(mojo, "composite", "SOA/composite.xml");
        set(mojo, "level", 1);
        set(mojo, "pluginArtifacts", Collections.singletonList(stubs));
        return mojo;
    }

    /**
     * getDeclaredField looks only at the mojo's own class, so a field declared in a superclass
     * throws NoSuchFieldException here.
     */
    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
