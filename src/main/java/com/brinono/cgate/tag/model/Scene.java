/*
 * Holds a scene's play triggers, record triggers and scene items in three ordered lists, alongside
 * its inherited OID. Each list has the same add, enumerate, snapshot-array, remove and indexed-get
 * methods. None of the lists offers a count or a clear, so a caller takes the size from the length
 * of the array getter's result.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class Scene extends OIDType
{
    /**
     * All three lists start empty, not null, and keep the order in which entries were added.
     */
    private Vector<PlayTrigger> _playTriggerList = new Vector<PlayTrigger>();
    private Vector<RecordTrigger> _recordTriggerList = new Vector<RecordTrigger>();
    private Vector<SceneItem> _sceneItemList = new Vector<SceneItem>();

    public void addPlayTrigger(PlayTrigger vPlayTrigger)
    {
        _playTriggerList.addElement(vPlayTrigger);
    }

    public Enumeration<PlayTrigger> enumeratePlayTrigger()
    {
        return _playTriggerList.elements();
    }

    public PlayTrigger[] getPlayTrigger()
    {
        // Returns a new array on each call; the trigger objects inside it are the same ones the
        // list holds.
        return _playTriggerList.toArray(new PlayTrigger[0]);
    }

    public boolean removePlayTrigger(PlayTrigger vPlayTrigger)
    {
        // Removes only the first equal entry and returns false when none matched, leaving the list
        // unchanged.
        return _playTriggerList.remove(vPlayTrigger);
    }

    public PlayTrigger getPlayTrigger(int index)
    {
        // Throws ArrayIndexOutOfBoundsException for an index below 0 or at or beyond the list's
        // size.
        return _playTriggerList.get(index);
    }

    public void addRecordTrigger(RecordTrigger vRecordTrigger)
    {
        _recordTriggerList.addElement(vRecordTrigger);
    }

    public Enumeration<RecordTrigger> enumerateRecordTrigger()
    {
        return _recordTriggerList.elements();
    }

    public RecordTrigger[] getRecordTrigger()
    {
        return _recordTriggerList.toArray(new RecordTrigger[0]);
    }

    public boolean removeRecordTrigger(RecordTrigger vRecordTrigger)
    {
        return _recordTriggerList.remove(vRecordTrigger);
    }

    public RecordTrigger getRecordTrigger(int index)
    {
        return _recordTriggerList.get(index);
    }

    public void addSceneItem(SceneItem vSceneItem)
    {
        _sceneItemList.addElement(vSceneItem);
    }

    public Enumeration<SceneItem> enumerateSceneItem()
    {
        return _sceneItemList.elements();
    }

    public SceneItem[] getSceneItem()
    {
        return _sceneItemList.toArray(new SceneItem[0]);
    }

    public boolean removeSceneItem(SceneItem vSceneItem)
    {
        return _sceneItemList.remove(vSceneItem);
    }

    public SceneItem getSceneItem(int index)
    {
        return _sceneItemList.get(index);
    }
}
