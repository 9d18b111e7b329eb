/*
 * Base class for Maven goals that send one composite request to a server through a
 * CompositeDeployerClient. execute logs a banner, falls back from folder to partition, builds a
 * client for serverUrl, authenticates it, lets the subclass apply its goal-specific settings, then
 * sends the request and checks the status. The client factory is created lazily unless
 * same-package code injects one first, and a subclass supplies the action name and client
 * settings.
 */
package com.oracle.soa.plugin;

import HTTPClient.ModuleException;
import HTTPClient.ParseException;

import java.io.IOException;
import java.net.URL;

import javax.xml.bind.JAXBException;

import oracle.integration.platform.blocks.deploy.servlet.CompositeDeployerClient;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Parameter;

public abstract class AbstractDeploymentHandlerMojo extends AbstractMojo {
    /**
     * Only status 200 counts as success; any other code, including other 2xx codes, fails the
     * goal.
     */
    private static final int HTTP_OK = 200;

    @Parameter(property="serverURL", required = true)
    protected String serverUrl;

    @Deprecated
    @Parameter(property="partition", defaultValue="default")
    protected String partition;

    @Parameter(property="folder", defaultValue="default")
    protected String folder;

    @Parameter(property="user", required = true)
    protected String user;

    @Parameter(property="password", required = true)
    protected String password;

    /**
     * Default realm.
     */
    protected final String realm = "default";

    private CompositeDeployerClientFactory clientFactory;

    public void execute() throws MojoExecutionException {
        logPluginInfo();
        // When folder is left at its default "default", the deprecated partition value is used
        // instead; e.g. partition=p1 with folder unset gives folder=p1.
        if ("default".equals(folder)) {
            folder = partition;
        }
        try {
            CompositeDeployerClient client = 
                getClientFactory().createClient(new URL(serverUrl));
            authenticateClient(client);
            configureClient(client); // goal-specific settings
            performRequest(client);
        } catch (Exception e) {
            throw new MojoExecutionException(e.getMessage());
        }
    }

    /**
     * Has an effect only if called before execute, because getClientFactory creates a default
     * factory only while this field is still null.
     */
    void setClientFactory(CompositeDeployerClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    private CompositeDeployerClientFactory getClientFactory() {
        if (clientFactory == null) {
            clientFactory = new CompositeDeployerClientFactory();
        }
        return clientFactory;
    }

    /**
     * Sends the request and reports the success/error.
     */

    protected void performRequest(CompositeDeployerClient client) 
            throws IOException, ModuleException, JAXBException,
                   ParseException, MojoExecutionException {
        int respCode = client.sendRequest();
        if (respCode == HTTP_OK) {
            // The success text appends "ing" to the action name; e.g. "Deploy" prints
            // "---->Deploying composite success."
            System.out.println("---->" + getPluginActionName() + 
                               "ing composite success.");
        } else {
            // The message carries both the status code and the client's error text, and the same
            // message is printed and thrown so that the goal fails.
            String message = "---->response code=" + respCode + 
                             ", error:" + client.getErrorMsg();
            System.out.println(message);
            throw new MojoExecutionException(message);
        }
    }

    protected void logPluginInfo() {
        getLog().info("------------------------------------------------------------------------");
        getLog().info("ORACLE SOA MAVEN PLUGIN - " + 
                      getPluginActionName().toUpperCase() + " COMPOSITE");
        getLog().info("------------------------------------------------------------------------");
        getLog().info("");
    }

    protected abstract String getPluginActionName();

    /**
     * Called after authenticateClient and before performRequest, so the settings are in place
     * before sendRequest runs.
     */
    protected abstract void configureClient(CompositeDeployerClient client);

    protected void authenticateClient(CompositeDeployerClient client) 
            throws MojoExecutionException {
        getLog().info("setting user/password..., user=" + user);
        // The realm is always "default"; only the user and the password vary.
        client.setBasicAuth(realm, user, password);
    }

    /**
     * Returns true only for a non-null, non-empty string; a value made only of spaces still counts
     * as set.
     */
    protected boolean isSet(String field) {
        return field != null && !"".equals(field) && field.length() >= 1;
    }
}
