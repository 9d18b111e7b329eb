/*
 * Implements the Maven "compile" goal, which validates an SCA composite by running
 * oracle.soa.scac.ValidateComposite in a separate Java process. execute builds a classpath from
 * the plugin's compile and runtime artifacts and picks a java executable from JAVA_HOME or
 * java.home. It then adds JVM properties for the configured home directories and turns the goal
 * parameters into validator switches. ProcessHandler runs the command in the project base
 * directory with the classpath in the CLASSPATH variable, and a non-zero exit code fails the
 * build. The getters give AbstractSarMojo the classifier, the "sar" type, the content directory
 * and the project used elsewhere for packaging.
 */
package com.oracle.soa.plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;

/**
 * Run oracle.soa.scac.ValidateComposite
 *
 */
@Mojo( requiresDependencyResolution = ResolutionScope.RUNTIME_PLUS_SYSTEM,
name = "compile", defaultPhase = LifecyclePhase.COMPILE, requiresProject=true, 
threadSafe = true
 )

public class SarCompileMojo extends AbstractSarMojo {

    /**
     * True when the platform's file separator is a backslash, as on Windows.
     */
    protected static final boolean OS_WIN = File.separatorChar == '\\';
    /**
     * Parameter - showProcessLog, defaulted to false
     */
    @Parameter(property="showProcessLog", defaultValue="false")
    private boolean showProcessLog;
    /**
     * Parameter - composite.xml location, no default
     */
    @Parameter(property="composite")
    private String composite;

    /**
     * The injected project is used only for its base directory, which becomes the working
     * directory of the child process.
     */
    @Parameter(defaultValue="${project}", required=true, readonly=true )
    private MavenProject project;

    /**
     * Classes directory .
     *
     *  @required
     */
    @Parameter(defaultValue="${project.build.outputDirectory}", required=true)
    private File classesDirectory;

    /**
     * Optional classifier.
     *
     */
    @Parameter
    private String classifier;

    /**
     * This directory, not classesDirectory, is what getContentDirectory hands to the parent class
     * as the archive content.
     */
    @Parameter(defaultValue="${scac.input.dir}", required=true )
    private File scacInputDir;

    /**
     * Parameter - switch ignoreErrors, defaulted to false
     */
    @Parameter(property="ignoreErrors", defaultValue="false")
    private boolean ignoreErrors;

    /**
     * Parameter - switch level, defaulted to 1
     */
    @Parameter(property="level", defaultValue="1")
    private int level;

    /**
     * Parameter - target xml output location, no default
     *
     * 
     */
    @Parameter(property="xml")
    private String xml;
    /**
     * Parameter - switch noComponents, defaulted to false
     */ 
    @Parameter(property="noComponents", defaultValue="false")
    private boolean noComponents;

    /**
     * Parameter - application home location, no default
     *
     * 
     */
    @Parameter(property="appHome")
    private String appHome;

    /**
     * Parameter - oracle.home location, no default
     * used for MDS access for Human Task/Worklist/etc
     *
     */
    @Parameter(property="oracleHome")
    private String oracleHome;

    /**
     * Parameter - soa.oracle.home location, no default
     * used to compile some SOA services - like Human Task
     *
     */
    @Parameter(property="soaOracleHome")
    private String soaOracleHome;

    /**
     * Parameter - common.components.home location, no default
     *
     * 
     */
    @Parameter(property="commonComponentsHome")
    private String commonComponentsHome;

    /**
     * Parameter - switch failOnWarning, defaulted to false
     */ 
    @Parameter(property="failOnWarning", defaultValue="false")
    private boolean failOnWarning;

    /**
     * Parameter - reportErrors, defaulted to false
     */ 
    @Parameter(property="reportErrors", defaultValue="false")
    private boolean reportErrors;


    /**
     * Project plugin classpath to include the deps
     *
     * 
     */
    @Parameter(defaultValue="${plugin.artifacts}")
    private List pluginArtifacts;

    @Override
    protected String getClassifier() {
        // Null when no classifier is configured.
        return classifier;
    }

    @Override
    protected String getType() {
        return "sar";
    }

    protected File getClassesDirectory() {
        return classesDirectory;
    }

    @Override
    protected File getContentDirectory() {
        // The archive content comes from the scac input directory, so compiled classes are not
        // what gets packaged here.
        return scacInputDir;
    }

    @Override
    protected MavenProject getProject() {
        return project;
    }

    public void execute() throws MojoExecutionException {
        getLog().info("------------------------------------------------------------------------");
        getLog().info("ORACLE SOA MAVEN PLUGIN - COMPILE");
        getLog().info("------------------------------------------------------------------------");
        getLog().info("");
        getLog().info("ABOUT TO RUN oracle.soa.scac.ValidateComposite...");
        try {
          //1 Build classpath - based on Scope
          List<String> cpel = new ArrayList<String>();
          // The raw list is cast element by element to Artifact, and only compile and runtime
          // scopes are kept, so test, provided and system artifacts never reach the child
          // classpath.
          for (Object arto: pluginArtifacts) {
            Artifact dep = (Artifact)arto;
            if (dep.getScope().equals(Artifact.SCOPE_COMPILE) || 
                dep.getScope().equals(Artifact.SCOPE_RUNTIME)) {
              cpel.add(dep.getFile().getAbsolutePath());
            }
          }
          StringBuffer cpBuffer = new StringBuffer();
          // Every entry is followed by a separator, so a.jar and b.jar on Unix give
          // "a.jar:b.jar:", and an empty artifact list gives an empty CLASSPATH.
          for (String cpentry: cpel) {
              cpBuffer.append(cpentry).append(File.pathSeparator);
          }
          
          //2.a Build args array
          ArrayList<String> myargs = new ArrayList<String>();
          StringBuffer javaExec = new StringBuffer();
          // The JAVA_HOME environment variable takes precedence over this JVM's java.home
          // property, and either value is trimmed of surrounding whitespace.
          if (System.getenv().get("JAVA_HOME") != null)
              javaExec.append(System.getenv().get("JAVA_HOME").trim());
          else if (System.getProperty("java.home") != null)
              javaExec.append(System.getProperty("java.home").trim());
          if (javaExec.length() > 0) {
              // Adds a separator only when one is missing, so both /opt/jdk and /opt/jdk/ become
              // /opt/jdk/bin/java; only when neither source is set does the bare "java" rely on
              // the system PATH.
              if (!javaExec.toString().endsWith(File.separator))
                  javaExec.append(File.separator);
              javaExec.append("bin"+File.separator+"java");
          } else {
              javaExec.append("java");  
          }  
          myargs.add(javaExec.toString());//Run from Java
          //2.b Add -D System Property
          //needed for Oracle runtime stuff to work correctly !!!
          myargs.add("-Djava.protocol.handler.pkgs=oracle.mds.net.protocol" + 
                                                 "|oracle.fabric.common.classloaderurl.handler" + 
                                                 "|oracle.fabric.common.uddiurl.handler");
          // Each home directory is added as a -D option before the main class name, so it is read
          // by the child JVM rather than passed to ValidateComposite; an empty value is skipped
          // and only logged.
          if (oracleHome != null && !"".equals(oracleHome) && oracleHome.length() >= 1)
              myargs.add("-Doracle.home="+oracleHome);
          else {
              getLog().info("The environment variable/property 'oracle.home' is not set.");
          }
          if (commonComponentsHome != null && 
              !"".equals(commonComponentsHome) && commonComponentsHome.length() >= 1)
              myargs.add("-Dcommon.components.home="+commonComponentsHome);
          else {
              getLog().info("The environment variable/property 'common.components.home' is not set.");
          }
          if (soaOracleHome != null && 
              !"".equals(soaOracleHome) && soaOracleHome.length() >= 1)
              myargs.add("-Dsoa.oracle.home="+soaOracleHome);
          else {
              getLog().info("The environment variable/property 'soa.oracle.home' is not set.");
          }
          // Everything after the class name reaches ValidateComposite as program arguments, with
          // the composite path first.
          myargs.add("oracle.soa.scac.ValidateComposite");//Run ValidateComposite
          //2.c Add Args
          myargs.add(composite);//path to composite.xml - from pom
          if (ignoreErrors)
              myargs.add("-ignoreErrors");
          // The level is always sent, for example "-level=1" by default, while the boolean
          // switches appear only when they are true.
          myargs.add("-level="+level);
          if (xml != null && !"".equals(xml) && xml.length() >= 1)//xml out
              myargs.add("-xml="+xml);
          if (noComponents)
              myargs.add("-noComponents");
          if (appHome != null && 
              !"".equals(appHome) && appHome.length() >= 1)
              myargs.add("-appHome="+appHome);
          if (failOnWarning)
              myargs.add("-failOnWarning");
          if (reportErrors)
              myargs.add("-reportErrors");
          //3 Run ValidateComposite in a forked process using processHandler
          File dir = getProject().getBasedir();
          // With default settings and oracleHome=/u01/oh, the command is roughly
          // [/opt/jdk/bin/java, -Djava.protocol.handler.pkgs=..., -Doracle.home=/u01/oh,
          // oracle.soa.scac.ValidateComposite, composite.xml, -level=1].
          String[] cmd = myargs.toArray(new String[myargs.size()]);
          // The third argument is the negation of showProcessLog; the failure branch below prints
          // the captured log itself only when showProcessLog is false.
          ProcessHandler procHandler = new ProcessHandler(cmd, dir, !showProcessLog);
          // The command has no -cp option, so the child JVM takes its classpath from this
          // CLASSPATH variable.
          procHandler.setEnv("CLASSPATH", cpBuffer.toString());
          procHandler.setMavenLog(this.getLog());
          procHandler.setEnvIfNotSet("JAVA_HOME", System.getProperty("java.home"));
          //needed to compile human task, worklist, etc.
          //alternatively the ADF-CONFIG.xml can point to a file-based MDS
          if (soaOracleHome != null && 
              !"".equals(soaOracleHome) && soaOracleHome.length() >= 1 &&
              oracleHome != null && 
              !"".equals(oracleHome) && oracleHome.length() >= 1) {
              // Both homes are exported as environment variables only when both are non-empty;
              // otherwise the build continues after logging guidance about file-based MDS.
              procHandler.setEnvIfNotSet("soa.oracle.home", soaOracleHome);
              procHandler.setEnvIfNotSet("oracle.home", oracleHome);
          } else {
              getLog().info("The environment variable/property 'oracle.home' or 'soa.oracle.com is not set.");
              getLog().info("If you want to compile a composite with a component that depends\non MDS - like a Human Task or Business Rule - AND you want to use a file\nbased MDS repository, you will need to specify 'oracle.home' AND 'soa.oracle.com' OR update\nyour .adf/META-INF/adf-config.xml to point to your file-based MDS.\nIf you specify oracle.home it must point to the SOA Quickstart or \nJDeveloper install directory with '/soa' appended to it, unless you\nupdate the adf-config.xml to remove the reference to oracle.home.");
          }
          // The handler stops nothing and signals nothing, so how long exec waits is decided
          // inside ProcessHandler.
          procHandler.registerWaitHandler(new ProcessHandler.WaitHandler() {
              //never reports the wait as complete
              public boolean isWaitComplete() {
                  return false;
              }
              //does not stop the process on timeout
              public boolean processTimeout(Process process) {
                  return false;
              }
              //nothing to do on exit
              public void processExit(Process process) {
                  return;
              }
          });
          getLog().info("compile: " + "Executing: " + procHandler);
          procHandler.exec();
          // The exit code is read after exec returns; 0 means ValidateComposite succeeded.
          int result = procHandler.getStatusCode();
          getLog().info("compile: " + procHandler + " exit code=" + 
                           result);
          // Any non-zero code fails the goal; ignoreErrors only changes the validator's own
          // arguments and does not relax this check.
          if (result != 0) {
              if (!showProcessLog) {
                  getLog().info("processLog: ------------------------------------- ");
                  getLog().info(procHandler.getProcessLog());
              }
              throw new MojoExecutionException("SOA COMPILE FAILED with value: " + 
                                               result);
          }
        } catch (MojoExecutionException me) {
            // The exception is rethrown unchanged so that it is not wrapped a second time; only
            // IOException is converted, and runtime exceptions pass through as they are.
            throw me;
        } catch (IOException ioe) {
            throw new MojoExecutionException("SOA COMPILE failed with value: " + 
                                             ioe.getMessage(), ioe);
        }
        // Reached only when the child process exits with code 0.
        getLog().info("SOA COMPILE DONE");
    }
}
