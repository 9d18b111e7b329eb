/*
 * Stand-in for the SOA server's deployer client library, which no registry serves. It sends the
 * deploy settings, the archive and the deploy plan as one multipart/form-data POST through
 * HTTPClient, and keeps the server's text when the answer is not 200.
 */
package oracle.integration.platform.blocks.deploy.servlet;

import HTTPClient.Codecs;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ParseException;
import HTTPClient.ProtocolNotSuppException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class CompositeDeployerClient {
    private static final int HTTP_OK = 200;

    private final URL url;
    private final HTTPConnection connection;
    private final List<NVPair> fields = new ArrayList<NVPair>();
    private final List<NVPair> files = new ArrayList<NVPair>();
    private String errorMsg;

    public CompositeDeployerClient(URL url) throws ProtocolNotSuppException {
        this.url = url;
        connection = new HTTPConnection(url);
        connection.setAllowUserInteraction(false);
    }

    public void setBasicAuth(String realm, String user, String password) {
        connection.addBasicAuthorization(realm, user, password);
    }

    public void setFolder(String folder) {
        fields.add(new NVPair("folder", folder));
    }

    public void setOverwrite(boolean overwrite) {
        fields.add(new NVPair("overwrite", String.valueOf(overwrite)));
    }

    public void setForceDefault(boolean forceDefault) {
        fields.add(new NVPair("forceDefault", String.valueOf(forceDefault)));
    }

    public void setKeepInstancesOnRedeploy(boolean keepInstancesOnRedeploy) {
        fields.add(new NVPair("keepInstancesOnRedeploy", String.valueOf(keepInstancesOnRedeploy)));
    }

    public void setRegenerateRuleBase(boolean regenerateRuleBase) {
        fields.add(new NVPair("regenerateRuleBase", String.valueOf(regenerateRuleBase)));
    }

    public void setCommand(String command) {
        fields.add(new NVPair("command", command));
    }

    public void setDeployPlan(String path) {
        files.add(new NVPair("deployPlan", path));
    }

    public void setSar(String path) {
        files.add(new NVPair("sar", path));
    }

    public void setEar(String path) {
        files.add(new NVPair("ear", path));
    }

    public void setTimeout(int timeout) {
        connection.setTimeout(timeout);
    }

    /**
     * Posts the settings and files to the URL's path and returns the response's status code.
     */
    public int sendRequest() throws IOException, ModuleException, ParseException {
        NVPair[] contentType = new NVPair[1];
        byte[] body = Codecs.mpFormDataEncode(fields.toArray(new NVPair[fields.size()]),
                                              files.toArray(new NVPair[files.size()]), contentType);
        HTTPResponse response = connection.Post(url.getPath(), body, contentType);
        int status = response.getStatusCode();
        if (status != HTTP_OK) {
            errorMsg = response.getText();
        }
        return status;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
