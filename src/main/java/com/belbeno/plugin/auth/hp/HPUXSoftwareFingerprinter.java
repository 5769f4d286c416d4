/*
 * Runs "swlist -l fileset" through a remote execution service and turns output lines into software
 * fingerprints or system patches for the endpoint's network node, handing each to the data
 * collector. Each line is tried first against the package pattern, which rejects names starting
 * with PH, a word and an underscore. Only then is it tried against the patch pattern, which drops
 * lines marked "not applied". Lines matching neither are ignored. A main method wires the class to
 * an SSH client and a collector whose save methods do nothing, so it can be run by hand.
 */
package com.belbeno.plugin.auth.hp;

import com.belbeno.auth.UserCredentials;
import com.belbeno.collector.framework.IDataCollector;
import com.belbeno.collector.framework.JessDataCollector;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.software.IClassConstants;
import com.belbeno.fingerprint.software.IFamilyConstants;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.fingerprint.system.ISystemPatch;
import com.belbeno.io.LineInputStream;
import com.belbeno.log.ILogSink;
import com.belbeno.log.PrintStreamLogSink;
import com.belbeno.net.INetworkNode;
import com.belbeno.net.IRemoteExecutionResult;
import com.belbeno.net.IRemoteExecutionService;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.NetUtils;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.net.ssh.SSHClient;
import com.belbeno.net.ssh.SSHRemoteExecutionService;

import java.io.IOException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jess.Rete;

/** Gathers the packages and patches installed on an HP-UX system using swlist. */
public class HPUXSoftwareFingerprinter
{

    /**
     * Each argument is checked in order, and the first null throws NullPointerException with its
     * message.
     */
    public HPUXSoftwareFingerprinter(IRemoteExecutionService res, 
                                    IDataCollector dataCollector, 
                                    ISessionEndpoint endpoint,
                                    ILogSink log)
        throws NullPointerException
    {
        m_res = Objects.requireNonNull(res, "Remote Execution service cannot be null");
        m_dataCollector = Objects.requireNonNull(dataCollector, "Data collector can't be null");
        m_endpoint = Objects.requireNonNull(endpoint, "Endpoint cannot be null");
        m_log = Objects.requireNonNull(log, "Log sink can't be null");
    }


    /**
     * Does nothing unless swlist exits with 0 and produced output. An IOException from the command
     * or from reading its output reaches the caller. The command's result is closed either way.
     */
    public void fingerprint(String source) throws IOException
    {
        // The command runs before any check, and both branches below close its result.
        IRemoteExecutionResult installedSoftwareAndPatches = m_res.executeCommand(SWLIST);
        // Output is parsed only when there is some and the exit code is 0.
        if(installedSoftwareAndPatches.hasStdOutput() && installedSoftwareAndPatches.getReturnCode() == 0)
        {
            try(LineInputStream softwareStream = new LineInputStream(installedSoftwareAndPatches.getStdOutput()))
            {
                String line = null;
                while((line = softwareStream.readLine()) != null)
                {
                    // A package line needs exactly two leading whitespace characters, e.g. "
                    // Foo.BAR   B.11.31   Foo runtime" gives name Foo.BAR, version B.11.31 and
                    // description "Foo runtime".
                    Matcher matcher = ms_softwarePattern.matcher(line);
                    if(matcher.matches())
                    {
                        m_log.log(1048576L, "HPUX Package found: " + line);
                        SoftwareFingerprint fp = new SoftwareFingerprint(1.0, 
                                                                        "HP", 
                                                                        IClassConstants.UNKNOWN, 
                                                                        IFamilyConstants.UNKNOWN,
                                                                        matcher.group(SOFTWARE_NAME_GROUP),  
                                                                        new Version(matcher.group(VERSION_GROUP)),
                                                                        matcher.group(DESCRIPTION_GROUP));
                        m_dataCollector.saveSoftwareFingerprint(m_endpoint.getNetworkNode(), fp, source, m_log);
                    }
                    else if (matcher.usePattern(ms_patchPattern).matches())
                    {
                        // The matcher passed on already holds the patch pattern's groups for this
                        // line.
                        parsePatch(line, matcher);
                    }
                }
            }
            finally
            {
                // Closing here runs even if reading throws, after the line stream itself has been
                // closed.
                installedSoftwareAndPatches.close();
            }
        }
        else
        {
            installedSoftwareAndPatches.close();
        }
    }

    private void parsePatch(String line, Matcher matcher)
    {
        m_log.log(1048576L, "HPUX Patch found: " + line);
        // Group 1 is the patch id and group 3 its description, e.g. "  PHKL_12345.CORE  1.0
        // Kernel fix" gives id PHKL_12345.CORE; the version in group 2 is not kept.
        HPUXPatch patch = new HPUXPatch(matcher.group(1), matcher.group(3));
        m_dataCollector.saveSystemPatch(m_endpoint.getNetworkNode(), patch, m_log);
    }

    /**
     * Fileset level makes swlist list individual filesets, which is the level both patterns parse.
     */
    private static final String SWLIST = "swlist -l fileset";
    private static final Pattern ms_softwarePattern = Pattern.compile("^\\s\\s((?!PH\\w+_)\\S+?)\\s+(\\S+?)\\s+(\\S.+?)$");
    
    // skips patches that are marked as not applied
    private static final Pattern ms_patchPattern = Pattern.compile("^\\s+(PH\\w+_\\S+?)\\s+(\\S+?)\\s+(?!.*not applied)(\\S.+?)\\s*$");
    
    private final IRemoteExecutionService m_res;
    private final IDataCollector m_dataCollector;
    private final ISessionEndpoint m_endpoint;
    private final ILogSink m_log;
    
    /**
     * These indexes apply to ms_softwarePattern; parsePatch uses literal indexes for
     * ms_patchPattern.
     */
    private static final int SOFTWARE_NAME_GROUP = 1;
    private static final int VERSION_GROUP = 2;
    private static final int DESCRIPTION_GROUP = 3;

    /**
     * Manual entry point that takes user id, password, host and port in that order; any other
     * count of arguments throws IllegalArgumentException.
     */
    public static void main(String[] args) throws Throwable
    {
        if(args.length != 4)
            throw new IllegalArgumentException("Syntax error: <uid> <pw> <host> <port>");
        ILogSink logSink = PrintStreamLogSink.systemOutSink();
        INetworkNode node = new NetworkNode(NetUtils.parseAddress(args[2]));
        ISessionEndpoint ep = new SessionEndpoint(node, Integer.parseInt(args[3]), 6);
        UserCredentials cred = new UserCredentials(args[0], args[1], null);
        SSHClient client = new SSHClient(ep, cred, false, logSink);
        // The anonymous collector accepts every fingerprint and patch and discards them, so a run
        // only logs what it found.
        HPUXSoftwareFingerprinter fp = new HPUXSoftwareFingerprinter(new SSHRemoteExecutionService(client), new JessDataCollector(new Rete()){

            @Override
            public boolean saveSoftwareFingerprint(INetworkNode node, SoftwareFingerprint fp, String source, ILogSink logSink)
            {
                return true;
            }

            @Override
            public boolean saveSystemPatch(INetworkNode node, ISystemPatch systemPatch, ILogSink logSink)
            {
                return true;
            }
            
        }, ep, logSink);
        // A fixed source id is passed, since the collector here ignores it.
        fp.fingerprint("source");
    }
}
