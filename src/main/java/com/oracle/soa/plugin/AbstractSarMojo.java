/*
 * Declares, for subclasses to supply, the classifier, type, content folder and Maven project of a
 * SAR goal; it holds no logic itself.
 */
package com.oracle.soa.plugin;

import java.io.File;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.project.MavenProject;

/**
 * Base of the goals that work on a SOA archive (SAR) of a project.
 */
public abstract class AbstractSarMojo extends AbstractMojo {

    protected abstract String getClassifier();

    protected abstract String getType();

    protected abstract File getContentDirectory();

    protected abstract MavenProject getProject();
}
