/*
 * Holds one unit's descriptive strings (unit type, two firmware versions, name, catalog number,
 * patch version, serial number) and its child collections, on top of the tag name, address,
 * display, location references and OID it inherits. Program blocks, inputs, outputs and PP entries
 * each sit in their own ordered Vector with the same add, enumerate, snapshot-array, remove and
 * indexed-get methods. The NAC object list is a single reference instead, and it stays null until
 * set. Program blocks can be cleared in one call, and the PP list can be counted or replaced as a
 * whole.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class Unit extends TaggedCBusEntityType
{
    private String _unitType;
    private String _firmwareVersion;
    private String _firmwareVersion2;
    private String _unitName;
    private String _catalogNumber;
    private String _patchVersion;
    private String _serialNumber;
    /**
     * Kept in insertion order; getProgramBlock(index) throws ArrayIndexOutOfBoundsException
     * outside 0 to size minus 1.
     */
    private Vector<ProgramBlock> _programBlockList = new Vector<ProgramBlock>();
    private Vector<Input> _inputList = new Vector<Input>();
    private Vector<Output> _outputList = new Vector<Output>();
    /**
     * Unlike the list fields this starts as null, so a caller must check what getNACObjectList
     * returns before using it.
     */
    private NACObjectList _nACObjectList;
    private Vector<PP> _pPList = new Vector<PP>();

    public String getUnitType()
    {
        return _unitType;
    }

    public void setUnitType(String unitType)
    {
        this._unitType = unitType;
    }

    public String getFirmwareVersion()
    {
        return _firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion)
    {
        this._firmwareVersion = firmwareVersion;
    }

    public String getFirmwareVersion2()
    {
        return _firmwareVersion2;
    }

    public void setFirmwareVersion2(String firmwareVersion2)
    {
        this._firmwareVersion2 = firmwareVersion2;
    }

    public String getUnitName()
    {
        return _unitName;
    }

    public void setUnitName(String unitName)
    {
        this._unitName = unitName;
    }

    public String getCatalogNumber()
    {
        return _catalogNumber;
    }

    public void setCatalogNumber(String catalogNumber)
    {
        this._catalogNumber = catalogNumber;
    }

    public String getPatchVersion()
    {
        return _patchVersion;
    }

    public void setPatchVersion(String patchVersion)
    {
        this._patchVersion = patchVersion;
    }

    public String getSerialNumber()
    {
        return _serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this._serialNumber = serialNumber;
    }

    public void addProgramBlock(ProgramBlock vProgramBlock)
    {
        _programBlockList.addElement(vProgramBlock);
    }

    public Enumeration<ProgramBlock> enumerateProgramBlock()
    {
        return _programBlockList.elements();
    }

    public ProgramBlock[] getProgramBlock()
    {
        // Returns a new array on each call: reordering it leaves the list unchanged, though the
        // ProgramBlock objects in it are the ones the list holds.
        return _programBlockList.toArray(new ProgramBlock[0]);
    }

    public boolean removeProgramBlock(ProgramBlock vProgramBlock)
    {
        // Removes only the first equal entry and returns false when none matched, leaving the list
        // as it was.
        return _programBlockList.remove(vProgramBlock);
    }

    public ProgramBlock getProgramBlock(int index)
    {
        return _programBlockList.get(index);
    }

    public void removeAllProgramBlock()
    {
        // Empties only the program block list; inputs, outputs and PP entries are kept.
        _programBlockList.clear();
    }

    public void addInput(Input vInput)
    {
        _inputList.addElement(vInput);
    }

    public Enumeration<Input> enumerateInput()
    {
        return _inputList.elements();
    }

    public Input[] getInput()
    {
        return _inputList.toArray(new Input[0]);
    }

    public boolean removeInput(Input vInput)
    {
        return _inputList.remove(vInput);
    }

    public Input getInput(int index)
    {
        return _inputList.get(index);
    }

    public void addOutput(Output vOutput)
    {
        _outputList.addElement(vOutput);
    }

    public Enumeration<Output> enumerateOutput()
    {
        return _outputList.elements();
    }

    public Output[] getOutput()
    {
        return _outputList.toArray(new Output[0]);
    }

    public boolean removeOutput(Output vOutput)
    {
        return _outputList.remove(vOutput);
    }

    public Output getOutput(int index)
    {
        return _outputList.get(index);
    }

    public NACObjectList getNACObjectList()
    {
        return _nACObjectList;
    }

    public void setNACObjectList(NACObjectList nACObjectList)
    {
        this._nACObjectList = nACObjectList;
    }

    public void addPP(PP vPP)
    {
        _pPList.addElement(vPP);
    }

    public Enumeration<PP> enumeratePP()
    {
        // The Enumeration walks the live Vector, so a setPP call made during the walk changes what
        // it sees.
        return _pPList.elements();
    }

    public PP[] getPP()
    {
        return _pPList.toArray(new PP[0]);
    }

    public boolean removePP(PP vPP)
    {
        return _pPList.remove(vPP);
    }

    public PP getPP(int index)
    {
        return _pPList.get(index);
    }

    public int getPPCount()
    {
        // Of this class's own lists only PP has a count; for the others, take the length of the
        // array getter's result.
        return _pPList.size();
    }

    /**
     * Replaces the PP entries with the array's elements in array order, so afterwards getPP(i)
     * returns array[i]. The array must not be null, and null elements are stored as entries.
     */
    public void setPP(PP[] array)
    {
        // Clearing first makes this a replacement rather than an append. For example, with 3
        // entries held and a 2-element array given, getPPCount() ends at 2.
        _pPList.clear();
        for (int i = 0; i < array.length; i++)
        {
            _pPList.addElement(array[i]);
        }
    }
}
