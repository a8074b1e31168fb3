package com.brinono.cgate.cbus.dali.session;

import com.brinono.cgate.cbus.dali.catalog.CatalogChannel;
import com.brinono.cgate.cbus.dali.catalog.CatalogDevice;
import com.brinono.cgate.cbus.dali.model.DaliGatewayCatalog;
import com.brinono.cgate.cbus.dali.model.DaliGatewayModel;
import com.brinono.cgate.cbus.dev.CBusDaliGateway;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.tag.model.Unit;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.time.Instant;
import java.util.List;

import unnamed.TagDatabase;

/**
 * DALI Project Session. Contains both the gateway catalog and the gateway model,
 * along with references to the source project, the source and target gateways
 * and the source and target units.<br>
 * <br>Format specifications:<br>
 * - Uses Java default serialisation<br>
 */
public class DaliSession extends DaliSessionOidType implements Serializable {
	/**
	 * Changing this value makes previously serialised sessions unreadable by default
	 * serialisation.
	 */
	public static final long				serialVersionUID = 2L;

	public Project						sourceProject;
	/**
	 * Weak references: these getters return null once the referenced gateway or unit is no longer
	 * held elsewhere.
	 */
	public WeakReference<CBusDaliGateway>	sourceCdg;
	public WeakReference<Unit>				sourceUnit;
	public WeakReference<CBusDaliGateway>	targetCdg;
	public WeakReference<Unit>				targetUnit;

	private TagDatabase	getProjectState() { return sourceProject.getTagDatabase(); }

	public final CBusDaliGateway getSourceGateway() {
		// Null both when no gateway was set and when the referenced gateway has been collected.
		return sourceCdg != null ? sourceCdg.get() : null;
	}
	final Project getSourceProject() { return sourceProject; }
	public final Unit getSourceUnit() {
		return sourceUnit != null ? sourceUnit.get() : null;
	}
	public final Unit getTargetUnit() {
		return targetUnit != null ? targetUnit.get() : null;
	}
	public final CBusDaliGateway getTargetGateway() {
		return targetCdg != null ? targetCdg.get() : null;
	}

	/**
	 * Last modification date of the contents of this DALI Session
	 */
	private Instant								lastModified = null;
	/**
	 * The catalog receives this session at construction, so it exists before the subclass
	 * constructor body runs.
	 */
	private DaliGatewayCatalog					gatewayCatalog = new DaliGatewayCatalog(this);
	private DaliGatewayModel					gatewayModel = new DaliGatewayModel();

	public DaliGatewayCatalog getCatalog() { return gatewayCatalog; }
	public DaliGatewayModel getCdg() { return gatewayModel; }
	/**
	 * Replacing the catalog re-indexes the new one, but entries for the old catalog's objects are
	 * not unregistered here.
	 */
	private void resetCatalog() { gatewayCatalog = new DaliGatewayCatalog(this); indexCatalogOids(); }
	public final void resetModel() { gatewayModel = new DaliGatewayModel(); indexModelOids(); }

	/**
	 * Returns the instant at which the contents of this DALI session was last
	 * modified
	 *
	 * @return The instant of last modification
	 */
	public Instant getLastModified() { return lastModified; }
	/**
	 * Updates the last modified date of this DALI Session
	 *
	 * @param lastModified The new last modification instant
	 */
	public void setLastModified(Instant lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Object ID cache filled by rebuildOids(); it is not refreshed automatically when the catalog
	 * or model changes.
	 */
	public DaliSessionOidCache			oids = new DaliSessionOidCache();
	public DaliSessionOidCache getOids() { return oids; }
	/**
	 * Indexes the session itself, its catalog and its gateway model into the
	 * DALI Session Object ID Cache.
	 */
	public final void rebuildOids() {
		// The session registers first, then the catalog, then the model.
		oids.register(this); // Register the session itself
		indexCatalogOids();
		indexModelOids();
	}
	/**
	 * Indexes all objects in the catalog attached to this DALI session into
	 * the DALI Session Object ID Cache
	 */
	public void indexCatalogOids() {
		oids.register(gatewayCatalog); // Register the catalog itself
		oids.register(gatewayCatalog.getExtParams()); // Register the catalog's extension parameters
		gatewayCatalog.getLineIterator().forEach(line -> {
			this.oids.register(line); // Register the line catalog
			line.getDevice().forEach(this::indexDevice);
		});
	}
	/**
	 * Index a catalog device and its channels (if any) into the catalog DALI
	 * session OID cache.
	 *
	 * @param device The CatalogDevice to be indexed
	 */
	public void indexDevice(CatalogDevice device) {
		this.oids.register(device);
		List<CatalogChannel>	channels;
		// A device may have a null channel list; only the device itself is then registered.
		if ((channels = device.getChannels()) != null) {
			channels.forEach(channel -> this.oids.register(channel));
		}
	}
	/**
	 * Unindex a catalog device and its channels (if any) from the catalog DALI
	 * session OID cache.
	 *
	 * @param device The CatalogDevice to be unindexed
	 */
	public final void unindexDevice(CatalogDevice device) {
		// Removal goes by OID, so the device must still report the same OID it was registered
		// with.
		this.oids.unregister(device.getOID());
		List<CatalogChannel>	channels;
		if ((channels = device.getChannels()) != null) {
			channels.forEach(channel -> this.oids.unregister(channel.getOID()));
		}
	}
	/**
	 * Indexes all objects in the gateway model currently attached to this
	 * DALI session into the DALI Session Object ID Cache
	 */
	public void indexModelOids() {
		oids.register(gatewayModel); // Register the gateway model itself
		oids.register(gatewayModel.getExtParams()); // Register the model's extension parameters
		gatewayModel.daliLines.forEach(line -> {
			this.oids.register(line); // Register the DALI line
			line.daliEcgs.forEach(ecg -> this.oids.register(ecg));
		});
	}

	public DaliSession(Project sourceProject) {
		this.sourceProject = sourceProject;
	}

	public final DaliSession setSourceGateway(CBusDaliGateway cdg) {
		sourceCdg = new WeakReference<>(cdg);
		return this;
	}
	public final DaliSession setTargetGateway(CBusDaliGateway cdg) {
		targetCdg = new WeakReference<>(cdg);
		return this;
	}
	public final DaliSession setSourceUnit(Unit u) {
		sourceUnit = new WeakReference<>(u);
		return this;
	}
	public final DaliSession setTargetUnit(Unit u) {
		targetUnit = new WeakReference<>(u);
		return this;
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
	}
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.defaultWriteObject();
	}
}
