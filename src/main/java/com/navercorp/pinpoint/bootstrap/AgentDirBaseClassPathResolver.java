/*
 * Resolves the agent directory and the paths of the settings file and the log config file in it.
 * prepareConfiguration must run first: it falls back to the jar's folder when no directory was
 * given. The path getters only join the directory and a file name, so before a directory is known
 * they return paths beginning with "null".
 */
package com.navercorp.pinpoint.bootstrap;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/**
 * Finds the agent directory: the one given to the agent, else the folder of the agent jar.
 */
public class AgentDirBaseClassPathResolver {

    public static final String CONFIG_FILE_NAME = "arms-agent.config";
    public static final String LOG_CONFIG_FILE_NAME = "log4j.properties";

    /**
     * Not final because prepareConfiguration replaces a missing or blank value.
     */
    private String agentDirPath;

    public AgentDirBaseClassPathResolver(String agentDirPath) {
        this.agentDirPath = agentDirPath;
    }

    /**
     * @return whether the agent directory holds the settings file
     */
    public boolean prepareConfiguration() {
        // A blank argument such as "  " counts as none given.
        if (agentDirPath == null || agentDirPath.trim().isEmpty()) {
            agentDirPath = findAgentJarDirPath();
        }
        // Returns false without building a path when the jar folder could not be found.
        return agentDirPath != null && new File(getAgentConfigPath()).isFile();
    }

    private static String findAgentJarDirPath() {
        CodeSource codeSource = AgentDirBaseClassPathResolver.class.getProtectionDomain().getCodeSource();
        // With no code source or location, there is no jar to take a folder from.
        if (codeSource == null || codeSource.getLocation() == null) {
            return null;
        }
        try {
            // Goes through a URI so that escaped characters in the location, such as %20, become a
            // real file path.
            return new File(codeSource.getLocation().toURI()).getParentFile().getAbsolutePath();
        } catch (URISyntaxException e) {
            return null;
        }
    }

    public String getAgentDirPath() {
        return agentDirPath;
    }

    public String getAgentConfigPath() {
        return agentDirPath + File.separator + CONFIG_FILE_NAME;
    }

    public String getAgentLogConfigPath() {
        return agentDirPath + File.separator + LOG_CONFIG_FILE_NAME;
    }
}
