/*
 * Builds a deployer client for a server URL in a non-final instance method that a subclass can
 * override.
 */
package com.oracle.soa.plugin;

import java.io.IOException;
import java.net.URL;

import oracle.integration.platform.blocks.deploy.servlet.CompositeDeployerClient;

/**
 * Creates the client that talks to the SOA server's deployer.
 */
public class CompositeDeployerClientFactory {

    public CompositeDeployerClient createClient(URL url) throws IOException {
        return new CompositeDeployerClient(url);
    }
}
