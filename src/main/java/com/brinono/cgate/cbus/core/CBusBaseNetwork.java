package com.brinono.cgate.cbus.core;

import com.brinono.cgate.config.ConfigException;
import com.brinono.cgate.config.ConfigUnknownParameterException;
import com.brinono.cgate.debug.DebugStrings;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectTagUpdateException;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.sys.SysEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.LinkedBlockingQueue;

import unnamed.AccessSession;
import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.CBusApplication;
import unnamed.BaseObject;
import unnamed.ByteStringUtil;
import unnamed.ClockFixListener;
import unnamed.CommandQueueSweeper;
import unnamed.ConfigContext;
import unnamed.ConfigItem;
import unnamed.Debuggable;
import unnamed.ExposedCommandHandler;
import unnamed.ExposedFunction;
import unnamed.Groups;
import unnamed.MMICommand;
import unnamed.ManagedObject;
import unnamed.MMIResult;
import unnamed.MethodResult;
import unnamed.MmiTable;
import unnamed.OperationLock;
import unnamed.NetworkStatistics;
import unnamed.PciCommand;
import unnamed.ProgramBlockList;
import unnamed.NetworkReceiver;
import unnamed.ReplyPacket;
import unnamed.GlobalConfig;
import unnamed.TrafficMeter;
import unnamed.CBusStatusCommand;
import unnamed.ChangeAdvice;
import unnamed.Transmitter;
import unnamed.UnitReaddresser;

/**
 * A bus network: its interface state, its port streams, and the sender, receiver and sweeper
 * threads that carry commands to the interface and replies back. Subclasses open and close the
 * port.
 */
public abstract class CBusBaseNetwork extends BaseObject implements Runnable, Debuggable
{
    public static final String STATE_CLOSED = "closed";
    public static final String STATE_OPENING = "opening";
    public static final String STATE_RUNNING = "running";
    public static final String STATE_CLOSING = "closing";
    public static final int MAX_UNITS = 256;
    public static final int MAX_APPLICATIONS = 256;
    public static final int SYNC_QUIET = 0;
    public static final int SYNC_VERBOSE = 1;

    public Project project;
    public String name;
    public String type;
    public String address;
    public String primary;
    /**
     * The state moves closed, opening, running, closing, then closed again; open starts only from
     * closed, and close does nothing once closed.
     */
    public String interfaceState = STATE_CLOSED;
    public InputStream inputStream;
    public OutputStream outputStream;
    public boolean flowControlRequested = false;
    public boolean commsDebug = false;
    public PrintWriter commDebugWriter;
    public boolean fastPci = false;
    public boolean syncFastPci = false;
    public boolean speedWrite = false;
    public int responseDelay = 3000;
    public int retries = 2;
    public boolean ready = false;
    public boolean suspended = false;
    public long suspendUntil = 0L;
    public boolean v3PciPresent = false;
    /**
     * Set by a PC-interface unit when it takes local control, before it writes the interface options.
     */
    public boolean localControl = false;
    public boolean wirelessPci = false;
    public int syncTime;
    public boolean syncEnabled = false;
    public ConfigContext networkConfig = new ConfigContext();
    public Transmitter transmitter;
    public NetworkReceiver receiver;
    public NetworkStatistics statistics = new NetworkStatistics();
    public long lastSendTime = 0L;
    public int lastError = 0;
    /**
     * Indexed by unit address 0 to 255; a null slot means there is no unit object at that address.
     */
    public CBusUnit[] units = new CBusUnit[MAX_UNITS];
    /**
     * Filled lazily by getApplication, which alone takes this array's lock; other readers walk it
     * without locking.
     */
    public CBusApplication[] applications = new CBusApplication[MAX_APPLICATIONS];
    public boolean verboseLogging = false;
    public MmiTable mmiTable = new MmiTable();
    public final OperationLock operationLock = new OperationLock();
    public final TrafficMeter traffic = new TrafficMeter();
    public boolean modified = false;
    public boolean appSyncPending = false;
    public String syncState = "idle";
    public String syncStage = "";
    public boolean useResponseCache = false;
    public int projectParameter = 1;
    public int areaAddressParameter = 1;
    public int patchVersionParameter = 1;
    public int targetLevelsParameter = 1;
    public int physicalOutputLevelsParameter = 1;
    public int currentSenseLevelsParameter = 1;
    public int unitSummaryParameter = 1;
    public int lastSummaryByte = 0;
    private int lockIndex = -1;
    private int pollPeriod = 0;
    private long lastPoll = 0L;
    private Thread timer;
    private Thread salThread;
    /**
     * Unbounded; processReply adds to it and dispatchSal takes from it, so SAL is handled in
     * arrival order.
     */
    private final LinkedBlockingQueue<ReplyPacket> salQueue = new LinkedBlockingQueue<ReplyPacket>();
    private CommandQueueSweeper sweeper;
    /**
     * Stays -1 until the interface's unit address is known.
     */
    private int pciAddress = -1;
    private int sendDelay = 0;
    private AccessSession defaultSession;

    public CBusBaseNetwork(Project project, String type, String address, String name, String primary)
    {
        this.project = project;
        this.type = type;
        this.address = address;
        this.name = name;
        this.primary = primary;
        signature.setName(name, project, false);
        // A failed unravel is returned as the exception's message rather than thrown.
        methods.add(new ExposedFunction("Unravel", "Move the units that share an address to addresses of their own", 4, new ExposedCommandHandler()
        {
            @Override
            public MethodResult invoke(StringTokenizer args, ClockFixListener listener)
            {
                try
                {
                    new CBusNetworkUnraveller(CBusBaseNetwork.this, listener).unravel(false);
                    return new MethodResult(true);
                }
                catch (CBusNetworkException e)
                {
                    return new MethodResult(e.getMessage());
                }
            }
        }));
    }

    /**
     * Reads the named setting from the network's own settings, then from the project, then from
     * the global configuration.
     */
    public String getSetting(String s, String s1)
    {
        ConfigItem item = findProperty(s);
        if (item != null && item.value != null)
        {
            return item.value;
        }
        // s1 is handed on as the global fallback; a local item whose value is null counts as
        // absent.
        return GlobalConfig.get(s, s1);
    }

    public final String getType()
    {
        return type;
    }

    public final String getAddress()
    {
        return address;
    }

    public final String getPrimary()
    {
        return primary;
    }

    public final void setName(String s)
    {
        name = s;
        signature.setName(s, project, false);
    }

    /**
     * The address of an open network is not changed.
     */
    public final boolean setAddress(String s)
    {
        // Refused while opening, running or closing, not only while running.
        if (!STATE_CLOSED.equals(interfaceState))
        {
            return false;
        }
        address = s;
        return true;
    }

    public final boolean isRunning()
    {
        return STATE_RUNNING.equals(interfaceState);
    }

    public AccessSession getDefaultSession()
    {
        if (defaultSession == null)
        {
            defaultSession = new AccessSession("Network " + name);
        }
        return defaultSession;
    }

    public CBusUnit getUnit(int i)
    {
        if (i < 0 || i >= MAX_UNITS)
        {
            return null;
        }
        return units[i];
    }

    /**
     * The application at the address; with create set, one is made when there is none yet.
     */
    public CBusApplication getApplication(int i, boolean create)
    {
        if (i < 0 || i >= MAX_APPLICATIONS)
        {
            return null;
        }
        synchronized (applications)
        {
            if (applications[i] == null && create)
            {
                applications[i] = Groups.createApplication(this, i);
            }
            return applications[i];
        }
    }

    public final void addApplication(int i)
    {
        getApplication(i, true);
    }

    public final int getUnitCount()
    {
        int n = 0;
        for (int i = 0; i < MAX_UNITS; i++)
        {
            if (units[i] != null)
            {
                n++;
            }
        }
        return n;
    }

    public final void removeUnit(int i)
    {
        if (i >= 0 && i < MAX_UNITS && units[i] != null)
        {
            units[i].onRemoved();
            units[i] = null;
        }
    }

    /**
     * A unit may be sent to while the network runs and has a unit object at the address.
     */
    public void checkUnitAccess(AccessSession session, int addr) throws CBusNetworkException
    {
        checkConnection(session);
        if (getUnit(addr) == null)
        {
            throw new CBusNetworkException("No unit at address " + addr);
        }
    }

    /**
     * Moves the unit at one address to another free address: on the bus (one of the units when
     * several share the address), then its unit object.
     */
    public boolean changeUnitAddress(AccessSession session, int from, int to, boolean allowMultiple, boolean quiet)
    {
        // An occupied target or a stopped network fails here, before anything is sent on the bus.
        if (to < 0 || to >= MAX_UNITS || units[to] != null || !isRunning())
        {
            return false;
        }
        try
        {
            if (!new UnitReaddresser(this, session).readdressWithRetries(from, to, false, quiet, true, 0).isSuccessful())
            {
                return false;
            }
            // The table moves only after the bus readdress succeeds, so a failure leaves both
            // slots as they were.
            units[to] = units[from];
            units[from] = null;
            modified = true;
            SysEvent.log(5, SysEvent.statusCode, signature, "Unit " + from + " moved to " + to);
            if (units[to] == null)
            {
                // units that shared the address have no unit object: the unit table is read again
                runUnitMmi(null, session, true);
                updateUnits();
            }
        }
        catch (CBusNetworkException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Keeps the last changed summary byte a unit reported.
     */
    public final void recordByte(int b)
    {
        lastSummaryByte = b;
        modified = true;
    }

    public String getNetworkInfo()
    {
        return project != null ? project.name : null;
    }

    public final boolean isUnreachable()
    {
        return !STATE_RUNNING.equals(interfaceState);
    }

    /**
     * Sets the lock index of the running operation and returns the one it replaces.
     */
    public final synchronized int setLockIndex(int i)
    {
        int old = lockIndex;
        lockIndex = i;
        return old;
    }

    /**
     * Runs the unit MMI and loads the unit table from it.
     */
    public void runUnitMmi(ClockFixListener output, AccessSession session, boolean quiet) throws CBusNetworkException
    {
        MMIResult result = new MMICommand(this).execute(session != null ? session : getDefaultSession(), output, quiet);
        if (result == null)
        {
            throw new CBusNetworkException("No answer to the unit MMI");
        }
        mmiTable.load(result);
    }

    public final void setMmiData(int addr, int data)
    {
        // addr must index the MMI table; a value of 3 sets the entry's duplicate flag.
        mmiTable.entries[addr].mmi = data;
        mmiTable.entries[addr].duplicate = data == 3;
    }

    /**
     * Reads the type and version of the unit at the address into the unit table.
     */
    public boolean readTypeVersion(AccessSession session, int addr)
    {
        String unitType = new CBusStatusCommand().queryString1(session, this, addr);
        String unitVersion = new CBusStatusCommand().queryString2(session, this, addr);
        // Both strings are read before either is stored, so a failed query leaves the entry
        // unchanged.
        if (unitType == null || unitVersion == null)
        {
            return false;
        }
        mmiTable.entries[addr].type = unitType;
        mmiTable.entries[addr].version = unitVersion;
        return true;
    }

    /**
     * Reads the type and version of the unit at the address and makes the unit object for it,
     * replacing one of another type.
     */
    public boolean identifyUnit(AccessSession session, int addr)
    {
        if (!readTypeVersion(session, addr))
        {
            return false;
        }
        String unitType = mmiTable.entries[addr].type;
        // A unit object of the same type is kept, so its state survives a new identification.
        if (units[addr] == null || !unitType.equals(units[addr].getTypeName()))
        {
            units[addr] = CBusUnitSpecification.createUnit(this, addr, unitType, mmiTable.entries[addr].version, "");
            modified = true;
        }
        // False also when createUnit gave no object.
        return units[addr] != null;
    }

    /**
     * True when the network has an interface of its own (a bridged network has not).
     */
    public boolean hasPci()
    {
        return isLocalNetwork();
    }

    /**
     * Puts a unit object for the interface at the address before it is identified.
     */
    public void createPci(int addr)
    {
        if (addr < 0 || addr >= MAX_UNITS)
        {
            return;
        }
        pciAddress = addr;
        // An object already at the address is kept; only the recorded PCI address changes.
        if (units[addr] == null)
        {
            units[addr] = CBusUnitSpecification.createUnit(this, addr, "PCI", "1.0", null);
        }
    }

    public final boolean syncUnit(AccessSession session, int addr, int mode)
    {
        CBusUnit unit = getUnit(addr);
        if (unit == null)
        {
            return false;
        }
        if (mode == SYNC_VERBOSE)
        {
            SysEvent.log(5, SysEvent.statusCode, signature, "Sync unit " + addr);
        }
        return unit.syncUnit(session, 9);
    }

    /**
     * After an MMI: makes units for addresses newly present and drops those no longer present.
     */
    public void updateUnits()
    {
        for (int addr = 0; addr < MAX_UNITS; addr++)
        {
            // The PCI's own slot is never created or removed here.
            if (addr == pciAddress)
            {
                continue;
            }
            if (mmiTable.entries[addr].isPresent() && !mmiTable.entries[addr].excluded)
            {
                if (units[addr] == null)
                {
                    // A failed identification leaves the slot empty, so the next update tries
                    // again.
                    identifyUnit(getDefaultSession(), addr);
                }
            }
            else if (units[addr] != null)
            {
                // Reached also for a present unit marked excluded, which is dropped.
                removeUnit(addr);
                modified = true;
            }
        }
    }

    public void fireUnitsChanged()
    {
        SysEvent.log(5, SysEvent.statusCode, signature, "Units changed: " + getUnitCount() + " units");
    }

    /**
     * Stores the network's units in the project when "unit-auto-update-db" is "yes".
     */
    public void save()
    {
        boolean persist = getSetting("unit-auto-update-db", "no").equalsIgnoreCase("yes");
        // With the setting off the loop does not run, yet modified is still cleared below.
        for (int addr = 0; persist && addr < MAX_UNITS; addr++)
        {
            if (units[addr] != null)
            {
                try
                {
                    project.updateUnitTags(this, units[addr]);
                }
                catch (ProjectTagUpdateException e)
                {
                    // A unit that fails to save is logged, and the rest are still saved.
                    SysEvent.log(2, SysEvent.errorCode, signature, "Unit " + addr + " not saved: " + e.getMessage());
                }
            }
        }
        modified = false;
    }

    public void resyncApplications(AccessSession session)
    {
        for (int i = 0; i < MAX_APPLICATIONS; i++)
        {
            if (applications[i] != null)
            {
                applications[i].refresh();
            }
        }
    }

    /**
     * Drops the commands of the session still waiting to be sent.
     */
    public void haltOperations(AccessSession session)
    {
        if (transmitter != null)
        {
            transmitter.cancelContext(session);
        }
    }

    public final void setSyncState(String s)
    {
        syncState = s;
    }

    public final void setSyncStage(String s)
    {
        syncStage = s;
    }

    /**
     * Runs the unit MMI and identifies every unit it found.
     */
    public void discover(ClockFixListener output, boolean quiet) throws CBusNetworkException
    {
        runUnitMmi(output, null, quiet);
        updateUnits();
        fireUnitsChanged();
    }

    /**
     * Makes the unit at the address from what the project holds of it.
     */
    public void defineUnit(int addr, String unitType, String firmware, ProgramBlockList blocks, String catalogNumber)
    {
        if (addr < 0 || addr >= MAX_UNITS)
        {
            return;
        }
        CBusUnit unit = CBusUnitSpecification.createUnit(this, addr, unitType, firmware, null);
        if (unit != null)
        {
            unit.responseCache = blocks;
            unit.catalogNumberProp.value = catalogNumber;
        }
        units[addr] = unit;
    }

    /**
     * Puts a new unit object of the type and version at the address in place of the one there.
     */
    public boolean replaceUnit(AccessSession session, int addr, String unitType, String version)
    {
        if (addr < 0 || addr >= MAX_UNITS)
        {
            return false;
        }
        units[addr] = CBusUnitSpecification.createUnit(this, addr, unitType, version, null);
        modified = true;
        return units[addr] != null;
    }

    /**
     * An address below the network is "p/" and a unit address (then the unit's own path), or an
     * application address (then the application's path); "*" stands for every one there is.
     */
    @Override
    public void visitAddress(StringTokenizer tokens, boolean create, AddressMatchSet matches, boolean inCommand, String option)
        throws AddressParseException
    {
        if (!tokens.hasMoreTokens())
        {
            matches.add(this);
            return;
        }
        String token = tokens.nextToken();
        boolean unit = token.equalsIgnoreCase("p");
        if (unit)
        {
            if (!tokens.hasMoreTokens())
            {
                throw new AddressSyntaxException();
            }
            token = tokens.nextToken();
        }
        if (token.equals("*"))
        {
            // nextToken("") returns the rest of the line with its leading '/', which the new
            // tokenizer skips.
            String rest = tokens.hasMoreTokens() ? tokens.nextToken("") : "";
            for (int i = 0; i < (unit ? MAX_UNITS : MAX_APPLICATIONS); i++)
            {
                // Only existing objects are visited; create makes no application here.
                ManagedObject found = unit ? units[i] : applications[i];
                if (found != null)
                {
                    found.visitAddress(new StringTokenizer(rest, "/"), create, matches, inCommand, option);
                }
            }
            return;
        }
        int i;
        try
        {
            // A token that is not a number in range is a syntax error.
            i = AddressResolver.parseInRange(token, 0, (unit ? MAX_UNITS : MAX_APPLICATIONS) - 1);
        }
        catch (NumberFormatException e)
        {
            throw new AddressSyntaxException(e.getMessage());
        }
        // With create set an application may be made by addressing it; a unit never is.
        ManagedObject found = unit ? getUnit(i) : getApplication(i, create);
        if (found == null)
        {
            throw new DoesNotExistException((unit ? "No unit " : "No application ") + token);
        }
        found.visitAddress(tokens, create, matches, inCommand, option);
    }

    public final int getPciAddress()
    {
        return pciAddress;
    }

    public final void setPciAddress(int i)
    {
        pciAddress = i;
    }

    /**
     * Hook run before the port is opened.
     */
    protected void prepare()
    {
        // Cleared on every open, so flags from a previous run do not carry over.
        suspended = false;
        ready = false;
        lastError = 0;
    }

    /**
     * Reads the parameters the port and the interface need.
     */
    protected void loadParameters()
    {
        flowControlRequested = getSetting("pci-flow-control", "no").equalsIgnoreCase("yes");
        try
        {
            // A value that is not a number falls back to 600.
            syncTime = Integer.parseInt(getSetting("sync.interval", "600").trim());
        }
        catch (NumberFormatException e)
        {
            syncTime = 600;
        }
        // A negative interval turns sync off; 0 still counts as on.
        syncEnabled = syncTime >= 0;
    }

    /**
     * A network type with a port of its own opens it here and sets the streams.
     */
    protected void openPort() throws CBusNetworkException
    {
        throw new CBusNetworkNoPortException("No port for network type " + type);
    }

    protected void closePort() throws CBusNetworkStreamFailureException
    {
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
        catch (IOException e)
        {
            throw new CBusNetworkStreamFailureException(e.getMessage());
        }
        finally
        {
            // The streams are dropped even when closing failed, so a second close finds nothing to
            // close.
            inputStream = null;
            outputStream = null;
        }
    }

    protected void closeQuietly()
    {
        try
        {
            // Used when open fails, so the open error is thrown rather than one from closing.
            closePort();
        }
        catch (CBusNetworkException e)
        {
        }
    }

    /**
     * Opens the port, starts the receiver, sender and sweeper, then resets and configures the
     * interface.
     */
    public void open(ClockFixListener listener) throws CBusNetworkException
    {
        synchronized (this)
        {
            // The check and the change to opening are made under the lock, so two calls cannot
            // both open.
            if (!STATE_CLOSED.equals(interfaceState))
            {
                throw new CBusNetworkException("Network is not closed (" + interfaceState + ")");
            }
            interfaceState = STATE_OPENING;
        }
        SysEvent.log(5, 744, signature, "Opening network type=" + type + " address=" + address);
        try
        {
            prepare();
            loadParameters();
            openPort();
        }
        catch (CBusNetworkException e)
        {
            // A partly opened port is closed and the state put back, so open can be tried again.
            closeQuietly();
            interfaceState = STATE_CLOSED;
            setState(4);
            SysEvent.log(2, 826, signature, "Network open failed: " + e.getMessage());
            throw e;
        }
        // A bridged network has no port of its own: its commands go out on the network that holds
        // the bridge, so it runs no receiver or sender.
        if (isLocalNetwork())
        {
            receiver = new NetworkReceiver(this, inputStream);
            transmitter = new Transmitter(this, outputStream, sendDelay, receiver.getPacketQueue());
            sweeper = new CommandQueueSweeper(this, transmitter, receiver);
        }
        // Set before the threads start, because the timer loop and send act only while running.
        interfaceState = STATE_RUNNING;
        timer = new Thread(this, "CBusNetworkTimer");
        timer.setDaemon(true);
        timer.start();
        salThread = new Thread("CBusSalDispatcher")
        {
            @Override
            public void run()
            {
                dispatchSal();
            }
        };
        salThread.setDaemon(true);
        salThread.start();
        try
        {
            // The reset comes after the sender and receiver start, because its commands go through
            // them and wait for their confirms.
            if (isLocalNetwork())
            {
                resetPci(getDefaultSession());
            }
            else
            {
                checkConnection(getDefaultSession());
                ready = true;
            }
        }
        catch (CBusNetworkException e)
        {
            // close stops the threads started above before the error is thrown on.
            close(listener);
            setState(4);
            throw e;
        }
        setState(3);
        SysEvent.log(5, 744, signature, "Network open");
    }

    /**
     * Stops the threads and closes the port.
     */
    public void close(ClockFixListener listener) throws CBusNetworkException
    {
        synchronized (this)
        {
            if (STATE_CLOSED.equals(interfaceState))
            {
                return;
            }
            // Closing blocks a second concurrent close and any new send, which both need running.
            interfaceState = STATE_CLOSING;
        }
        // The threads are stopped before the streams are closed under them.
        stopThreads();
        try
        {
            closePort();
        }
        finally
        {
            // Runs even when closing the port fails, so the network always ends closed and out of
            // fast mode.
            fastPci = false;
            interfaceState = STATE_CLOSED;
            setState(1);
            SysEvent.log(5, 745, signature, "Network closed");
        }
    }

    public void attach(ClockFixListener listener) throws CBusNetworkException
    {
        open(listener);
    }

    private void stopThreads()
    {
        // Clearing the field is what ends the loop in run; the interrupt only cuts its sleep
        // short.
        Thread t = timer;
        timer = null;
        if (t != null)
        {
            t.interrupt();
        }
        // Likewise for dispatchSal, whose take is woken by the interrupt.
        t = salThread;
        salThread = null;
        if (t != null)
        {
            t.interrupt();
        }
        if (sweeper != null)
        {
            sweeper.stop();
            sweeper = null;
        }
        if (transmitter != null)
        {
            transmitter.stop();
        }
        if (receiver != null)
        {
            receiver.stop();
        }
    }

    /**
     * Resets the interface and writes its options: the reset characters put it in basic mode, then
     * the option parameters put it in smart mode with sequence characters and confirmations.
     */
    public void resetPci(AccessSession session) throws CBusNetworkException
    {
        // With fastPci off, the reset characters are not held waiting for a confirm.
        fastPci = false;
        // transmitter must exist here, so only a local network can be reset.
        transmitter.resetCompressPrefix();
        PciCommand reset = new PciCommand(session, "~~~", true);
        reset.setNetwork(this);
        try
        {
            reset.send();
            // Gives the interface time after the reset; an interrupt only shortens the pause.
            Thread.sleep(200L);
        }
        catch (CBusCommandException e)
        {
            throw new CBusNetworkException("Interface reset failed: " + e.getMessage());
        }
        catch (InterruptedException e)
        {
        }
        // From here on, each parameter write waits for the interface's confirm.
        fastPci = true;
        // 0x55 only when flow control is asked for and a v3 interface is present, otherwise 0x11.
        int options = (flowControlRequested && v3PciPresent) ? 0x55 : 0x11;
        writeParameter(session, 0x21, 0xFF);
        writeParameter(session, 0x42, getSetting("pci.local-sal", "yes").equalsIgnoreCase("yes") ? 0x07 : 0x05);
        writeParameter(session, 0x30, options);
        // Set only after all three writes succeed; a failed write leaves it false, so the timer
        // tries the reset again.
        ready = true;
        if (pciAddress < 0)
        {
            // An address already known is kept across resets.
            findPciAddress(session);
        }
    }

    /**
     * The interface is a unit of the network too: the units the MMI finds are asked their type
     * until one says it is a PCI.
     */
    private void findPciAddress(AccessSession session)
    {
        try
        {
            // A failed MMI is logged, not thrown, so the reset still counts as done.
            runUnitMmi(null, session, true);
        }
        catch (CBusNetworkException e)
        {
            SysEvent.log(4, 826, signature, "PCI address not found: " + e.getMessage());
            return;
        }
        for (int addr = 0; addr < MAX_UNITS; addr++)
        {
            if (mmiTable.entries[addr].isPresent())
            {
                String unitType = new CBusStatusCommand().queryString1(session, this, addr);
                // The first present address whose type starts with "PCI" wins; with none, the
                // address stays -1.
                if (unitType != null && unitType.startsWith("PCI"))
                {
                    pciAddress = addr;
                    return;
                }
            }
        }
    }

    /**
     * Writes one interface parameter and waits for the interface to confirm it.
     */
    public void writeParameter(AccessSession session, int param, int value) throws CBusNetworkException
    {
        // For example, parameter 0x30 with value 0x11 gives "@A3300011".
        PciCommand command = new PciCommand(session, "@A3" + ByteStringUtil.toHexByte(param) + "00" + ByteStringUtil.toHexByte(value), false);
        command.setNetwork(this);
        try
        {
            command.send();
        }
        catch (CBusCommandException e)
        {
            throw new CBusNetworkException("Interface did not accept parameter " + ByteStringUtil.toHexByte(param) + ": " + e.getMessage());
        }
    }

    /**
     * Queues a command for the sender and waits for its confirmation and, if one is expected,
     * its reply.
     */
    public void send(ByteStringUtil command) throws CBusCommandException
    {
        if (!STATE_RUNNING.equals(interfaceState) || transmitter == null)
        {
            // A bridged network has no sender, so it cannot send through this method.
            throw new CBusCommandException(0, "Network not open", 401, "Network not open");
        }
        command.setParentNetwork(this);
        // The interface asked for a pause ("=="): sending waits until it has run out.
        while (suspended && System.currentTimeMillis() < suspendUntil)
        {
            try
            {
                Thread.sleep(50L);
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait, and the command is sent at once.
                break;
            }
        }
        // Confirms are awaited only once the interface is in fast mode, and only for commands not
        // marked local.
        command.setAwaitingConfirm(fastPci && !command.getLocal());
        command.captureThread();
        // The wait for a confirm is timed from here until the sender writes the command, so a
        // command the sender abandons does not wait for ever.
        command.markSent();
        transmitter.enqueueCommand(command);
        try
        {
            if (command.getResponseExpected())
            {
                command.awaitResponse();
            }
            else if (command.getAwaitingConfirm())
            {
                command.waitForCompletion();
            }
        }
        finally
        {
            // Runs even after a failure or timeout, so a finished command no longer claims later
            // replies.
            transmitter.cacheCommand(command);
            receiver.getPacketQueue().remove(command);
        }
    }

    public final void removeCommand(ByteStringUtil command)
    {
        if (transmitter != null)
        {
            transmitter.cancelCommand(command);
        }
    }

    public final void prepareRetry(ByteStringUtil command)
    {
        if (transmitter != null)
        {
            transmitter.cancelCommand(command);
            transmitter.resetCompressPrefix();
        }
    }

    public final void confirmFastWrite(ByteStringUtil command)
    {
        if (transmitter != null)
        {
            transmitter.cacheCommand(command);
        }
    }

    public final void reportFailure(int index, String s)
    {
        statistics.increment("SendFailed");
        SysEvent.log(4, 827, signature, "C-Bus Send Error: " + s);
    }

    public final void recordResult(boolean ok)
    {
        statistics.increment(ok ? "SendOk" : "SendUnchecked");
    }

    public final void responseAccepted()
    {
        traffic.record();
        statistics.increment("ResponseAccepted");
    }

    /**
     * A line no queued command claimed: monitored SAL, and SAL routed here through a bridge, is
     * queued for the network's applications, so the receiver goes on reading while an application
     * sends commands of its own; a SAL sent through a bridge ("\03...") is routed to its network.
     */
    public void processReply(ReplyPacket reply)
    {
        String text = reply.commandText;
        traffic.record();
        // && binds first: a line with the 05 head and at least six bytes, or any routed line, goes
        // to the queue.
        if (text.startsWith("05") && text.length() >= 12 || reply.isSent())
        {
            salQueue.offer(reply);
        }
        else if (ByteStringUtil.isResponseHeader(text))
        {
            reply.reportOrphanedReply();
        }
        else
        {
            reply.routeTo(this);
        }
    }

    /**
     * Hands monitored SAL "05 SS AA 00 SAL CS", or routed SAL "AA 00 SAL" (no source), to the
     * application AA, in the order it came.
     */
    private void dispatchSal()
    {
        Thread me = Thread.currentThread();
        // Ends when stopThreads clears salThread; an interrupted take loops back to that check.
        while (salThread == me)
        {
            ReplyPacket reply;
            try
            {
                reply = salQueue.take();
            }
            catch (InterruptedException e)
            {
                continue;
            }
            String text = reply.commandText;
            boolean routed = reply.isSent();
            if (!routed && !reply.verifyChecksum())
            {
                // A monitored line with a bad checksum is dropped without notice.
                continue;
            }
            // monitored SAL has the "05 SS" head and a checksum, routed SAL neither
            int at = routed ? 0 : 4;
            int source = routed ? -1 : ByteStringUtil.firstByte(text.substring(2, 4));
            // "05 12 38 00 ..." gives source 0x12 and application 0x38; routed "38 00 ..." gives
            // application 0x38 and source -1. The application object is made the first time its
            // address is seen.
            CBusApplication application = getApplication(ByteStringUtil.firstByte(text.substring(at, at + 2)), true);
            if (application != null)
            {
                // The SAL runs from after the 00 byte up to the checksum, or to the end of the
                // line for routed SAL.
                application.handleResponse(text.substring(at + 4, routed ? text.length() : text.length() - 2), source, reply.getUnits());
            }
        }
    }

    /**
     * A reply routed here from the network it arrived on through a bridge.
     */
    public void routeReply(ReplyPacket reply)
    {
        // Commands waiting for a reply get the first chance at it; only an unclaimed line is
        // handled as unsolicited.
        if (receiver == null || !receiver.getPacketQueue().dispatchResponse(reply))
        {
            processReply(reply);
        }
    }

    public final void forwardConfirm(char[] conf)
    {
        if (transmitter != null)
        {
            transmitter.handleEcho(conf);
        }
    }

    public void handleControlChar(char c)
    {
    }

    /**
     * The interface announces a power-up with '+'; it has lost its options and is reset again.
     */
    public void handleAcknowledge(final AccessSession session)
    {
        SysEvent.log(3, 853, signature, "Interface power-up detected");
        // Skipped while ready is false, so a power-up during open or during another reset does not
        // start a second reset.
        if (ready)
        {
            // The reset sends commands and waits for their confirms, so it runs on its own thread
            // rather than the caller's.
            new Thread("CBusPciReset")
            {
                @Override
                public void run()
                {
                    try
                    {
                        resetPci(session);
                    }
                    catch (CBusNetworkException e)
                    {
                        SysEvent.log(2, 826, signature, "Interface reset failed: " + e.getMessage());
                    }
                }
            }.start();
        }
    }

    public final void setError(int code)
    {
        lastError = code;
        setState(4);
    }

    /**
     * The connection to the interface is lost: it is reported and the network is closed.
     */
    public void handleDisconnect()
    {
        if (!STATE_RUNNING.equals(interfaceState))
        {
            return;
        }
        SysEvent.log(2, 826, signature, "Connection to the interface lost");
        // close stops the sender and receiver, so it runs on its own thread rather than the
        // caller's.
        new Thread("CBusDisconnect")
        {
            @Override
            public void run()
            {
                try
                {
                    close(null);
                }
                catch (CBusNetworkException e)
                {
                }
                // Replaces the state close sets, so a lost link shows as a failure rather than a
                // plain close.
                setState(4);
            }
        }.start();
    }

    /**
     * True when the network's interface is connected to this program; a bridged network is
     * reached through another network.
     */
    public boolean isLocalNetwork()
    {
        return true;
    }

    /**
     * The network a bridged network is reached through; null for a network with its own
     * interface.
     */
    public CBusBaseNetwork getParentNetwork()
    {
        return null;
    }

    /**
     * A bridge unit at the address has attached itself to this network; -1 when none is.
     */
    public void addBridge(int unitAddress)
    {
        bridgeAddress = unitAddress;
    }

    public void removeBridge()
    {
        bridgeAddress = -1;
    }

    public int bridgeAddress = -1;

    /**
     * Tells the event listeners of units added, removed or changed outside a sync.
     */
    public final ChangeAdvice unitChangeAdvice = new ChangeAdvice(this);

    /**
     * The unit that carries this network's traffic to the program: the PCI, or for a bridged
     * network the bridge while no gateway address has been set.
     */
    public int getGatewayAddress()
    {
        // Read as (pciAddress >= 0 || local): a local network gives pciAddress even while it is
        // -1; a bridged one gives the bridge until a PCI address is set.
        return pciAddress >= 0 || isLocalNetwork() ? pciAddress : bridgeAddress;
    }

    /**
     * Whether the MMI shows if the gateway obscures other units; not on a wireless network.
     */
    public boolean isGatewayStatusKnown()
    {
        return !wirelessPci;
    }

    public boolean isBridgeReaddressAllowed()
    {
        return getSetting("unravel.readress-bridge", "no").equalsIgnoreCase("yes");
    }

    /**
     * After the PCI has been given another address: resets it and identifies it there.
     */
    public void reloadPci(AccessSession session) throws CBusNetworkException
    {
        resetPci(session);
        identifyUnit(session, pciAddress);
    }

    /**
     * Before a unit is readdressed: the network must be running and the address a unit address.
     */
    public void prepareUnit(AccessSession session, int addr, boolean allowUnlock) throws CBusNetworkException
    {
        if (!isRunning())
        {
            throw new CBusNetworkException("Network not running");
        }
        if (addr < 0 || addr >= MAX_UNITS)
        {
            throw new CBusNetworkException("Invalid unit address " + addr);
        }
    }

    public int getWirelessGatewayAddress()
    {
        return wirelessPci ? getGatewayAddress() : -1;
    }

    protected void checkConnection(AccessSession session) throws CBusNetworkException
    {
        if (!isRunning())
        {
            throw new CBusNetworkException("Network is not open");
        }
    }

    protected boolean recheckConnection(AccessSession session)
    {
        return isRunning();
    }

    /**
     * Makes the network timer reset and configure the interface again.
     */
    public void resetInterface()
    {
        // The next timer tick sees this and resets the interface.
        ready = false;
    }

    protected void refreshState()
    {
    }

    protected boolean usesJavaxComm()
    {
        return false;
    }

    protected void refreshInterface()
    {
        refreshBaseInterface();
    }

    /**
     * Resets and configures the interface again when it has lost its options.
     */
    protected final void refreshBaseInterface()
    {
        // Tried again on every tick until a reset succeeds.
        if (isRunning() && !ready && transmitter != null)
        {
            try
            {
                resetPci(getDefaultSession());
            }
            catch (CBusNetworkException e)
            {
                SysEvent.log(2, 826, signature, "Interface reset failed: " + e.getMessage());
            }
        }
    }

    protected void timerTick()
    {
        baseTimerTick();
    }

    /**
     * Runs once a poll interval while the network is open: ends a suspension that has run out,
     * refreshes the interface and polls the network when its poll period is due.
     */
    protected final void baseTimerTick()
    {
        long now = System.currentTimeMillis();
        // A suspension ends here even when no command is waiting on it.
        if (suspended && now >= suspendUntil)
        {
            suspended = false;
        }
        refreshInterface();
        // pollPeriod is in seconds, so 60 means a poll every 60000 ms; lastPoll starts at 0, so
        // the first tick polls at once.
        if (pollPeriod > 0 && now - lastPoll >= pollPeriod * 1000L)
        {
            lastPoll = now;
            pollNetwork(getDefaultSession());
        }
    }

    /**
     * Reads the unit MMI and brings the unit set up to date.
     */
    public void pollNetwork(AccessSession session)
    {
        try
        {
            runUnitMmi(null, session, true);
            updateUnits();
        }
        catch (CBusNetworkException e)
        {
            SysEvent.log(4, 826, signature, "Network poll failed: " + e.getMessage());
        }
    }

    /**
     * Finds every unit on the network and identifies it.
     */
    public void scanNetwork(AccessSession session)
    {
        try
        {
            discover(null, true);
        }
        catch (CBusNetworkException e)
        {
            SysEvent.log(4, 826, signature, "Network scan failed: " + e.getMessage());
        }
    }

    protected String getQueueStatus(String queueName)
    {
        if (transmitter == null)
        {
            return "[queue not available]";
        }
        return transmitter.describeQueue(queueName);
    }

    /**
     * Seconds between polls of the network; 0 or less for none.
     */
    public int getPollPeriod()
    {
        return pollPeriod;
    }

    public void setPollPeriod(int period)
    {
        pollPeriod = period;
    }

    public boolean isBytewiseSend()
    {
        return false;
    }

    public int getSerialInputBytes()
    {
        return 0;
    }

    /**
     * The network's timer thread.
     */
    @Override
    public void run()
    {
        Thread me = Thread.currentThread();
        while (timer == me)
        {
            try
            {
                // An interrupt only ends the sleep early; the loop then checks timer again.
                Thread.sleep(getPollIntervalMillis());
            }
            catch (InterruptedException e)
            {
            }
            // Ticks stop once close has cleared timer or the network has stopped running.
            if (timer == me && isRunning())
            {
                timerTick();
            }
        }
    }

    public abstract void startSyncTimer();

    public abstract void stopSyncTimer();

    public abstract void markNotReady(boolean b);

    public abstract boolean runSyncNow(ClockFixListener listener, boolean silent, int lockIndex);

    public abstract void restartSyncTimer();

    public abstract long getPollIntervalMillis();

    protected abstract boolean scanUnits(AccessSession accessSession, ClockFixListener listener, boolean flag);

    public abstract void sendMmiRequest(AccessSession accessSession);

    public abstract boolean discover(ClockFixListener listener);

    public abstract int getMaxUnits();

    public void reset()
    {
        if (transmitter != null)
        {
            transmitter.resetCompressPrefix();
        }
        suspended = false;
    }

    protected void onModeChanged(int mode)
    {
    }

    public abstract ConfigItem findProperty(String s);

    public abstract void setProperty(String s, String s1) throws ConfigException;

    public abstract void removeProperty(String s) throws ConfigUnknownParameterException;

    protected abstract void onStateChange(int newState, int oldState);

    protected abstract void onStatusChange(int newStatus, int oldStatus);

    @Override
    public abstract DebugStrings getDebugStrings();

    public abstract Date getLastSyncTime();

    public abstract void setLastSyncTime(Date date);

    public abstract boolean handleSyncCommand(ClockFixListener listener, int unit) throws CBusNetworkException;
}
