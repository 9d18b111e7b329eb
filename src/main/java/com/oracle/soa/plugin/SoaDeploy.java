package com.oracle.soa.plugin;

import oracle.integration.platform.blocks.deploy.servlet.CompositeDeployerClient;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

/**
 * The deploy goal sends a SAR or EAR archive with the options below to the server.
 */
@Mojo(name = "deploy")
public class SoaDeploy extends AbstractDeploymentHandlerMojo {

    /**
     * Location of the SAR (or EAR) archive to deploy.
     */
    @Parameter(property="sarLocation", required = true)
    String sarLocation;

    /**
     * Whether to keep instances from each version deployed.
     */
    @Parameter(property="keepInstancesOnRedeploy", defaultValue="false")
    boolean keepInstancesOnRedeploy;

    /**
     * Whether to overwrite a SOA composite that already exists.
     */
    @Parameter(property="overwrite", defaultValue="false")
    boolean overwrite;

    /**
     * This attribute determines whether the default revision should be 
     * forced to the specified version when a composite is deployed. 
     * The default value is true.
     */
    @Parameter(property="forceDefault", defaultValue="true")
    boolean forceDefault;

    @Parameter(property="configplan")
    String configplan;

    /**
     * Whether the cached rule base should be regenerated after deployment.
     */
    @Parameter(property="regenerateRuleBase", defaultValue="false")
    boolean regenerateRuleBase = false;

    /**
     * Timeout passed to the client; -1 leaves it unset.
     */
    @Parameter(property="timeout", defaultValue="-1")
    int timeout;

    @Override
    protected void configureClient(CompositeDeployerClient client) {
        // Folder has already been resolved from partition by execute before this runs.
        client.setFolder(folder);
        client.setOverwrite(overwrite);
        client.setForceDefault(forceDefault);
        client.setKeepInstancesOnRedeploy(keepInstancesOnRedeploy);
        client.setRegenerateRuleBase(regenerateRuleBase);
        client.setCommand("deploy");

        // A deploy plan is sent only when configplan is given.
        if (configplan != null) {
            client.setDeployPlan(configplan);
        }
        // sarLocation is required, so it is non-null here. The extension check is case-sensitive,
        // so ".EAR" is sent as a SAR.
        if (sarLocation.endsWith(".ear")) {
            client.setEar(sarLocation);
        } else {
            client.setSar(sarLocation);
        }
        // -1 is the sentinel that leaves the client's own timeout untouched.
        if (timeout != -1) {
            client.setTimeout(timeout);
        }
    }

    @Override
    protected void authenticateClient(CompositeDeployerClient client) 
            throws MojoExecutionException {
        // Beyond the base class's required flags, this also rejects empty strings before any
        // credentials are set.
        if (isSet(user) && isSet(password)) {
            super.authenticateClient(client);
        } else {
            getLog().error("You must specify the user and password to use the deploy goal.");
            throw new MojoExecutionException("user and/or password properties missing");
        }
    }

    @Override
    protected String getPluginActionName() {
        return "Deploy";
    }

}
