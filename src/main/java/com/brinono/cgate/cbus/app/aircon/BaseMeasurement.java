/*
 * Holds the configurable state of one measurement of a zone as settings and flags registered on
 * the object's attributes. There are eleven integer settings (plantMode built as a field
 * initialiser, the other ten in the constructor) and four boolean properties, and each is
 * registered right after it is created. Each integer setting's handler answers MinSize and MaxSize
 * requests by passing the property value and a fixed bound to setMinimum or setMaximum. Writes,
 * initialise and terminate do nothing in any handler, and the boolean properties start false with
 * empty handlers. The object is named under its zone only after everything is registered.
 */
package com.brinono.cgate.cbus.app.aircon;

import java.util.Set;

import unnamed.Attributes;
import unnamed.BooleanConfigProperty;
import unnamed.IPropertyHandler;
import unnamed.ISetting;
import unnamed.IntegerSetting;
import unnamed.ManagedObject;
import unnamed.Property;
import unnamed.PropertyAttributeChange;

public class BaseMeasurement extends ManagedObject
{
	/**
	 * parent is the owning zone, and measurementName is applied as this object's name at the very
	 * end, after the last setting is added.
	 */
	public BaseMeasurement(String measurementName, AirconZone parent)
	{
		// plantMode comes from a field initialiser, which runs before this body, so it can be
		// registered first.
		this.attributes.add(this.plantMode);
		
		// create the set level setting
		
		this.setLevel = new IntegerSetting("SetLevel", "Set Operating Level", 2, 8,
				new IPropertyHandler()
				{
					// getObject is cast to ISetting. Only the attributes named in the pending
					// change are updated, so a request for MinSize alone leaves the maximum
					// untouched.
					public void getAttributes(ManagedObject object, Property property)
					{
						ISetting levelSetting = (ISetting)property.getObject();
						// MinSize and MaxSize are checked independently, so a single request can
						// update one bound, both, or neither.
						Set attrSet = property.getChange().getAttributes();

						// SetLevel's lower bound is levelMinFlag (0) and its upper bound is
						// CBusAirConditioningApplication.maxLevel, the same value that ends its
						// constructor arguments.
						if(attrSet.contains(Attributes.MinSize))
							levelSetting.setMinimum(property.getValue(), levelMinFlag);
						
						if(attrSet.contains(Attributes.MaxSize))
							levelSetting.setMaximum(property.getValue(), CBusAirConditioningApplication.maxLevel);				
					}
					
					// Writes through this handler change nothing, and the same holds for every
					// setting in this class.
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						 
				     }
				},
				0,0,CBusAirConditioningApplication.maxLevel);
		
		// Registered right after creation. Every remaining setting follows the same
		// create-then-add pattern.
		this.attributes.add(this.setLevel);

		// create the set back level setting
		
		this.setbackLevel = new IntegerSetting("SetbackLevel", "Allowable variation from Set Level", 2, 8,
				new IPropertyHandler()
				{
					// SetbackLevel uses the same bounds as SetLevel: levelMinFlag below and
					// maxLevel above.
					public void getAttributes(ManagedObject object, Property property)
					{
						ISetting levelSetting = (ISetting)property.getObject();
						Set attrSet = property.getChange().getAttributes();

						if(attrSet.contains(Attributes.MinSize))
							levelSetting.setMinimum(property.getValue(), levelMinFlag);
						
						if(attrSet.contains(Attributes.MaxSize))
							levelSetting.setMaximum(property.getValue(), CBusAirConditioningApplication.maxLevel);				
					}
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						 
				     }
				},
				0,0,CBusAirConditioningApplication.maxLevel);
		
		this.attributes.add(this.setbackLevel);
		
		// create the plant type setting
		
		this.plantType = new IntegerSetting("PlantType", "Type of Plant", 2, 8,
				new IPropertyHandler()
				{
					// PlantType takes both bounds from the plant-mode flags, 0x00 and 0xff, and
					// passes plantModeMaxFlag as its last constructor argument.
					public void getAttributes(ManagedObject object, Property property)
					{
						ISetting levelSetting = (ISetting)property.getObject();
						Set attrSet = property.getChange().getAttributes();

						if(attrSet.contains(Attributes.MinSize))
							levelSetting.setMinimum(property.getValue(), plantModeMinFlag);
						
						if(attrSet.contains(Attributes.MaxSize))
							levelSetting.setMaximum(property.getValue(), plantModeMaxFlag);				
					}
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						 
				     }
				},
				0,0,plantModeMaxFlag);		
		
		this.attributes.add(this.plantType);	
		
		// create the use-raw configuration property
		
		this.useRawLevel = new BooleanConfigProperty("UseRawLevel","Level is a raw value",2,8,new IPropertyHandler() 
				{
					// Empty handler, so reading UseRawLevel recomputes nothing and the stored
					// value is returned as it stands. It starts false.
					public void getAttributes(ManagedObject object, Property property) { }
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						 
				     }
				},
				false);
		
		this.attributes.add(this.useRawLevel);			
		
		// create the set back enabled configuration property
		
		this.setbackEnabled = new BooleanConfigProperty("SetbackEnabled","Setback Level is enabled",2,8,new IPropertyHandler() 
				{
					// SetbackEnabled keeps whatever value is stored, starting from false.
					public void getAttributes(ManagedObject object, Property property) { }
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						 
				     }
				},
				false);
		
		this.attributes.add(this.setbackEnabled);			

		// create the guard level enabled configuration property
		
		this.guardEnabled = new BooleanConfigProperty("GuardEnabled","Guard Levels are enabled",2,8,new IPropertyHandler() 
				{
					// GuardEnabled has the same empty handler and also starts false.
					public void getAttributes(ManagedObject object, Property property) { }
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						 
				     }
				},
				false);
		
		this.attributes.add(this.guardEnabled);	
		
		// create the auxiliary mode configuration property
		
		this.useAuxiliary = new BooleanConfigProperty("UseAuxiliary","Auxiliary Level used",2,8,new IPropertyHandler() 
				{
					// UseAuxiliary follows the same pattern as the other three boolean properties.
					public void getAttributes(ManagedObject object, Property property) { }
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						 
				     }
				},
				false);
		
		this.attributes.add(this.useAuxiliary);			
		
		// create the measurement maximum guard level setting
		
		this.guardLevelMax = new IntegerSetting("GuardLevelMax", "Maximum Allowable Level", 2, 8,
				new IPropertyHandler()
				{
					// The guard, output, auxiliary and current level settings all use levelMinFlag
					// and levelMaxFlag (0 to 0xff) in their handlers, while their last constructor
					// argument is maxLevel.
					public void getAttributes(ManagedObject object, Property property)
					{
						ISetting setting = (ISetting)property.getObject();
						Set attrSet = property.getChange().getAttributes();
						
						if(attrSet.contains(Attributes.MinSize))
							setting.setMinimum(property.getValue(), levelMinFlag);
						
						if(attrSet.contains(Attributes.MaxSize))
							setting.setMaximum(property.getValue(), levelMaxFlag);				
					}
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						
				     }
				},
				0,0,CBusAirConditioningApplication.maxLevel);
		
		this.attributes.add(this.guardLevelMax);		
		
		// create the measurement minimum guard level setting
		
		this.guardLevelMin = new IntegerSetting("GuardLevelMin", "Minimum Allowable Level", 2, 8,
				new IPropertyHandler()
				{
					// GuardLevelMin uses the same bounds as GuardLevelMax, levelMinFlag to
					// levelMaxFlag.
					public void getAttributes(ManagedObject object, Property property)
					{
						ISetting setting = (ISetting)property.getObject();
						Set attrSet = property.getChange().getAttributes();
						
						if(attrSet.contains(Attributes.MinSize))
							setting.setMinimum(property.getValue(), levelMinFlag);
						
						if(attrSet.contains(Attributes.MaxSize))
							setting.setMaximum(property.getValue(), levelMaxFlag);				
					}
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						
				     }
				},
				0,0,CBusAirConditioningApplication.maxLevel);
		
		this.attributes.add(this.guardLevelMin);

		// create the measurement output level setting
		
		this.outputLevel = new IntegerSetting("OutputLevel", "OutputLevel Required for Zone", 2, 8,
				new IPropertyHandler()
				{
					// OutputLevel answers MinSize and MaxSize with levelMinFlag and levelMaxFlag.
					public void getAttributes(ManagedObject object, Property property)
					{
						ISetting setting = (ISetting)property.getObject();
						Set attrSet = property.getChange().getAttributes();
						
						if(attrSet.contains(Attributes.MinSize))
							setting.setMinimum(property.getValue(), levelMinFlag);
						
						if(attrSet.contains(Attributes.MaxSize))
							setting.setMaximum(property.getValue(), levelMaxFlag);				
					}
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						
				     }
				},
				0,0,CBusAirConditioningApplication.maxLevel);
		
		this.attributes.add(this.outputLevel);
		
		// create the measurement auxiliary level setting
		
		this.auxiliaryLevel = new IntegerSetting("AuxiliaryLevel", "Auxiliary Level used by some Plant Types", 2, 8,
				new IPropertyHandler()
				{
					// AuxiliaryLevel handles bound requests the same way as OutputLevel.
					public void getAttributes(ManagedObject object, Property property)
					{
						ISetting setting = (ISetting)property.getObject();
						Set attrSet = property.getChange().getAttributes();
						
						if(attrSet.contains(Attributes.MinSize))
							setting.setMinimum(property.getValue(), levelMinFlag);
						
						if(attrSet.contains(Attributes.MaxSize))
							setting.setMaximum(property.getValue(), levelMaxFlag);				
					}
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						
				     }
				},
				0,0,CBusAirConditioningApplication.maxLevel);
		
		this.attributes.add(this.auxiliaryLevel);
		
		// create the measurement current level setting
		
		this.currentLevel = new IntegerSetting("CurrentLevel", "CurrentLevel in the Zone", 2, 8,
				new IPropertyHandler()
				{
					// CurrentLevel's bounds are likewise levelMinFlag and levelMaxFlag.
					public void getAttributes(ManagedObject object, Property property)
					{
						ISetting setting = (ISetting)property.getObject();
						Set attrSet = property.getChange().getAttributes();
						
						if(attrSet.contains(Attributes.MinSize))
							setting.setMinimum(property.getValue(), levelMinFlag);
						
						if(attrSet.contains(Attributes.MaxSize))
							setting.setMaximum(property.getValue(), levelMaxFlag);				
					}
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						
				     }
				},
				0,0,CBusAirConditioningApplication.maxLevel);
		
		this.attributes.add(this.currentLevel);		
		
		// create the plant status setting
		
		this.plantStatus = new IntegerSetting("PlantStatus", "Information on the Plant System Function", 2, 8,
				new IPropertyHandler()
				{
					// PlantStatus and PlantError take both bounds from the status flags, 0x00 to
					// 0xff.
					public void getAttributes(ManagedObject object, Property property)
					{
						ISetting setting = (ISetting)property.getObject();
						Set attrSet = property.getChange().getAttributes();
						
						if(attrSet.contains(Attributes.MinSize))
							setting.setMinimum(property.getValue(), statusMinFlag);
						
						if(attrSet.contains(Attributes.MaxSize))
							setting.setMaximum(property.getValue(), statusMaxFlag);				
					}
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						
				     }
				},
				0,0,levelMaxFlag);
		
		// PlantStatus passes levelMaxFlag as its last argument, while PlantError passes
		// statusMaxFlag. Both are 0xff, so the two receive the same number.
		this.attributes.add(this.plantStatus);		
		
		// create the plant error setting
		
		this.plantError = new IntegerSetting("PlantError", "Code representing the highest severity error", 2, 8,
				new IPropertyHandler()
				{
					public void getAttributes(ManagedObject object, Property property)
					{
						ISetting setting = (ISetting)property.getObject();
						Set attrSet = property.getChange().getAttributes();
						
						if(attrSet.contains(Attributes.MinSize))
							setting.setMinimum(property.getValue(), statusMinFlag);
						
						if(attrSet.contains(Attributes.MaxSize))
							setting.setMaximum(property.getValue(), statusMaxFlag);				
					}
					
					public void setAttributes(ManagedObject object, Property property) 
					{ 
					}
					
					public void initialise(ManagedObject anObject, Property property) 
					{ 
						// do nothing
					}
					
					public void terminate(ManagedObject anObject, Property property) 
					{
						// do nothing
						
				     }
				},
				0,0,statusMaxFlag);
		
		// Last setting registered. The name is set immediately after it.
		this.attributes.add(this.plantError);		
		
		// create the device
		
		this.signature.setName(measurementName, parent, false);
	}	

	/**
	 * Plain fields kept alongside the settings. Each starts at zero or false, except defaultMode.
	 */
	int rawValue = 0;
	int rawAuxiliaryValue = 0;
	
	boolean rawLevelUsed = false;
	
	boolean setbackOn = false;
	boolean guardOn = false;
	boolean auxiliaryUsed = false;
	int     setLevelValue = 0;
	int     setbackLevelValue = 0;
	/**
	 * Starts at CBusAirConditioningApplication.maxLevel instead of zero.
	 */
	int     defaultMode = CBusAirConditioningApplication.maxLevel;
	int     guardLevelValue = 0;
	
	int outputLevelValue = 0;
	int auxiliaryLevelValue = 0;
	int currentLevelValue = 0;
	int plantStatusValue = 0;
	
	int plantErrorValue = 0;
	
	/**
	 * Bounds read by the handlers at request time. Static initialisation sets them before any
	 * instance exists, so the handlers never see them unset.
	 */
	private static int plantModeMinFlag = 0X00;
	private static int plantModeMaxFlag = 0Xff;
	
	/**
	 * Level range 0x00 to 0xff, that is 0 to 255.
	 */
	private static int levelMinFlag = 0X00;
	private static int levelMaxFlag = 0Xff;
	
	/**
	 * Status range, also 0 to 255.
	 */
	private static int statusMinFlag = 0X00;
	private static int statusMaxFlag = 0Xff;
	
	// integer setting representing the plant mode 
	// setting of the measurement
	
	IntegerSetting plantMode = new IntegerSetting("PlantMode", "Mode of Operation", 2, 8,
					new IPropertyHandler()
					{
						// plantMode's handler uses plantModeMinFlag and plantModeMaxFlag, while
						// its constructor's last argument is
						// CBusAirConditioningApplication.maxPlantMode.
						public void getAttributes(ManagedObject object, Property property)
						{
							ISetting setting = (ISetting)property.getObject();
							Set attrSet = property.getChange().getAttributes();
							
							if(attrSet.contains(Attributes.MinSize))
								setting.setMinimum(property.getValue(), plantModeMinFlag);
							
							if(attrSet.contains(Attributes.MaxSize))
								setting.setMaximum(property.getValue(), plantModeMaxFlag);				
						}
						
						// Writes to PlantMode are ignored, as for the other settings.
						public void setAttributes(ManagedObject object, Property property) 
						{ 
						}
						
						public void initialise(ManagedObject anObject, Property property) 
						{ 
							// do nothing
						}
						
						public void terminate(ManagedObject anObject, Property property) 
						{
							// do nothing
							
					     }
					},
					0,0, CBusAirConditioningApplication.maxPlantMode);
	
	// integer setting representing the set level 
	// setting of the measurement
	
	IntegerSetting setLevel;
	
	// integer setting representing the set back level 
	// setting of the measurement
	
	IntegerSetting setbackLevel;
	
	// integer setting representing the plant type 
	// setting of the measurement
	
	IntegerSetting plantType;
	
	// boolean property representing the use raw level 
	// setting of the measurement
	
	BooleanConfigProperty  useRawLevel;
	
	// boolean property representing the setback enabled  
	// setting of the measurement
	
	BooleanConfigProperty  setbackEnabled;
	
	// boolean property representing the guard level enabled  
	// setting of the measurement
	
	BooleanConfigProperty  guardEnabled;
	
	// boolean property representing the auxiliary level used value  
	// setting of the measurement
	
	BooleanConfigProperty  useAuxiliary;
	
	// integer setting representing the maximum guard level  
	// setting of the measurement
	
	IntegerSetting guardLevelMax;
	
	// integer setting representing the minimum guard level  
	// setting of the measurement
	
	IntegerSetting guardLevelMin;
	
	// integer setting representing the output level 
	// setting of the measurement
	
	IntegerSetting outputLevel;
	
	// integer setting representing the auxiliary level 
	// setting of the measurement
	
	IntegerSetting auxiliaryLevel;
	
	// integer setting representing the current level  
	// setting of the measurement
	
	IntegerSetting currentLevel;
	
	// integer setting representing the plant status  
	// setting of the measurement
	
	IntegerSetting plantStatus;
	
	// integer setting representing the plant error 
	// setting of the measurement
	
	IntegerSetting plantError;
}
