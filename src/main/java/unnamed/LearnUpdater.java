package unnamed;

import com.brinono.cgate.cbus.app.LearnDifference;
import com.brinono.cgate.cbus.app.LearnDifferenceMap;
import com.brinono.cgate.cbus.app.TagDBDynamics;
import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.dev.CBus2OutputUnit;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.tag.TagAddressException;
import com.brinono.cgate.tag.TagUpdateException;
import com.brinono.cgate.tag.model.Application;
import com.brinono.cgate.tag.model.Display;
import com.brinono.cgate.tag.model.Group;
import com.brinono.cgate.tag.model.Property;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class LearnUpdater implements TagDBDynamics {

    /**
     * Registers this object with the lighting application.
     */
    LearnUpdater() { 
        // Registers through a static setter, so the last LearnUpdater built is the one used.
        CBusLightingApplication.setTagDBDynamics(this);
    }

    /**
     * Updates the tags following the learn command: collects the learn
     * differences of the 2-output units for the lighting application,
     * moves the affected groups to their learned addresses and updates
     * the tags of the network.
     *
     * @param  lightingApplication The lighting application.
     * @param  sourceUnit The source unit recorded in the update comment.
     * @return Returns true for success or false for failure.
     */
    @Override
    public final boolean updateTagsAfterLearn(
    CBusLightingApplication    lightingApplication,
    int                        sourceUnit) {
        
        LearnDifferenceMap lightingLearnDifferences = null;

        if (lightingApplication == null) {
            return false;
        }
                
        // Get the network
        CBusBaseNetwork n = lightingApplication.getNetwork();

        // Make a LearnDifferenceMap to put all the diffs of lighting application
        // learnings into
        lightingLearnDifferences = new LearnDifferenceMap();

        if (n == null) {
            return false;
        }
        
        // Discover the network elements
        CBusUnit[] units = n.units;
        
        // return if there are no units
        if (units == null) {
            // Only a null array fails; an empty array goes on and ends with no differences.
            return false;
        }

        // There are units, for each one discover all the learn differences.
        for (int i = 0; i < units.length; i++) {
            // Get learn differences of 2-Output units
            if (units[i] instanceof CBus2OutputUnit) {
                CBus2OutputUnit x2 =
                   (CBus2OutputUnit) units[i];
                // Each 2-output unit adds its differences for this application number to the
                // shared map.
                x2.applyLearnDifferences(
                   lightingApplication.getLog(), lightingLearnDifferences);
            }
        }

        SysEvent.log(9, 799, lightingApplication.signature,
                                   "learn diffs: " + lightingLearnDifferences.toString());

        // get the learndfferences
        Vector learnDifferences = lightingLearnDifferences.getDifferences();

        // Only make changes if there was some difference, and if there is anywhere to put the data
        TagDatabase database = TagDatabaseService.findProject(
                                         n.project.name);

        // No differences, or no database for the project, counts as success and logs the same
        // event as a full update.
        if ((learnDifferences.size() <= 0) || (database == null)) {
            SysEvent.log( 
                6, 753, TagDatabaseService.getServiceSignature(), "Tag database updated after learn operation");

            return true;
        }

        Vector applicationTag;
        try { applicationTag = database.findObjects(
                                   lightingApplication.signature.getAddress()); }
        catch (TagAddressException e) {
            return false;
        }

        // The application address must match exactly one tag object; none or several fail the
        // update.
        if (applicationTag.size() != 1) {
            return false;
        }

        Application application = (Application) applicationTag.get(0);
        if (application == null) {
            return false;
        }

        // Move every group found by a learn difference to its new address.
        Enumeration learnDifferenceIterator = learnDifferences.elements();

        // Every group is found by its source number before any removal or move, so it is still
        // present when moved.
        Vector sourceGroups = new Vector();
        while (learnDifferenceIterator.hasMoreElements()) {
            LearnDifference learnDifference = (LearnDifference)learnDifferenceIterator.nextElement();
            sourceGroups.add(database.findGroup(
                                 application,
                                 Integer.toString(learnDifference.sourceGroup)));
        }

        learnDifferenceIterator = learnDifferences.elements();
        while (learnDifferenceIterator.hasMoreElements()) {
            LearnDifference learnDifference = (LearnDifference)learnDifferenceIterator.nextElement();

            // The group already at the target number is replaced by the moved group.
            int   oldIndex = database.indexOfGroup(
                                 application,
                                 Integer.toString(learnDifference.targetGroup));

            // Remove superceeded group, unless it is itself moved elsewhere
            if (oldIndex >= 0) {
                Group group = application.getGroup(oldIndex);
                if (!sourceGroups.contains(group)) {
                    // The old group is removed from both indexes before the list so no index keeps a
                    // stale entry.
                    database.addressIndex.remove(group.getAddress());
                    // Remove from taghash.
                    database.tagNameIndex.remove(group.getTagName(), group);

                    application.removeGroupAt(oldIndex);
                }
            }
        }

        // Drop the old address keys of all moved groups before any new key is put.
        for (int j = 0; j < sourceGroups.size(); j++) {
            Group movedGroup = (Group) sourceGroups.get(j);
            if (movedGroup != null) {
                database.addressIndex.remove(movedGroup.getAddress());
            }
        }

        int moveIndex = 0;
        learnDifferenceIterator = learnDifferences.elements();
        while (learnDifferenceIterator.hasMoreElements()) {
            LearnDifference learnDifference = (LearnDifference)learnDifferenceIterator.nextElement();
            Group newGroup = (Group) sourceGroups.get(moveIndex++);

            if (newGroup != null) {
                // Move the group to its new address
                // New address is the target group, e.g. "12", as the tag database writes group
                // addresses (rebuildIndexes puts the network and application in front).
                newGroup.setAddress(Integer.toString(learnDifference.targetGroup));
                // The old key was removed above; put again so the address index keys the group by its new address.
                database.addressIndex.put(newGroup.getAddress(), newGroup);
                
                // Add a comment to properties:
                Display display = newGroup.getDisplay();

                if (display == null) {
                    display = new Display();
                    newGroup.setDisplay(display);
                }

                Property commentProperty = new Property();
                commentProperty.setName("LearnUpdateComment");
                commentProperty.setValue("Updated by network learn " + new Date().toString() + " sourceunit=" + Integer.toString(sourceUnit));
                // A new comment property is added on each learn, so earlier comments stay.
                display.addProperty(commentProperty);
            }
            // else: group not in pre-existing database. Ignore.
        }

        // Update the tags of the network
        n = lightingApplication.getNetwork();
        if (n != null) {
            if (n.getApplication(lightingApplication.getUnitAddress(), false) != null) {
                try {
                    database.updateNetwork(n, null, false, false);
                } catch (TagUpdateException ex) {
                    SysEvent.log(
                        4, 863, TagDatabaseService.getServiceSignature(),
                        "Tag update failed:" + ex.getMessage());
                }
            } else {
                SysEvent.log(
                    4, 863, TagDatabaseService.getServiceSignature(),
                    "Tag update failed");
            }

        }
        
        // Save changes to file
        try {
            // Saving happens only when the "tag-autosave" setting is "yes", ignoring case; the
            // default is "no".
            if (GlobalConfig.get("tag-autosave","no").equalsIgnoreCase("yes")) {
                // save through the project's store, as dbsave does.
                ProjectStore.getInstance().provider.saveProject(n.project);
            }
        } catch (ProjectException e) {    
            SysEvent.log(
                4, 861, TagDatabaseService.getServiceSignature(),
                "Can not write tag database to file");

            // A failed save returns false even though the tags were already changed in memory.
            return false;
        }

        // Log what has happened
        SysEvent.log( 
            6, 753, TagDatabaseService.getServiceSignature(), "Tag database updated after learn operation");

        return true;
    }
}
