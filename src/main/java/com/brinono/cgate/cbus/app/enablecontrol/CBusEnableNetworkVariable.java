/*
 * Represents one enable group address, exposing EnableSet and EnableRemove methods and a Level
 * attribute. Values reported by the network arrive through setValue, which logs and traces them
 * and, when the application's save-state setting is on, writes the level as decimal text to a file
 * named from the signature path. sendSet builds and sends an enable set command, fileFor and
 * deleteSavedFile manage the saved file, and parseValue turns a number or level tag into a level.
 */
package com.brinono.cgate.cbus.app.enablecontrol;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.expose.MethodParameterException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

import unnamed.AddressResolver;
import unnamed.CBusApplication;
import unnamed.ProjectPaths;
import unnamed.CommandResult;
import unnamed.CBusNetVar;
import unnamed.ExposedFunction;
import unnamed.IntegerSetting;
import unnamed.TraceLog;

public class CBusEnableNetworkVariable extends CBusNetVar{
	private ExposedFunction enableSetMethod = new ExposedFunction(
    "EnableSet", "Send an ENABLE SET command to the network", 3, new EnableSetMethodExposer(this));
	private ExposedFunction enableRemoveMethod;	
	IntegerSetting level;
	/**
	 * The Level attribute is bounded 0 to 255, and the variable is named from its address and
	 * owning application.
	 */
	public CBusEnableNetworkVariable(int address, CBusApplication app1) {
		super(address, app1);
		methods.add(enableSetMethod);
		enableRemoveMethod = new ExposedFunction(
          "EnableRemove", "Remove all reference to this enable network variable", 3, new EnableRemoveMethodExposer(this));
		methods.add(enableRemoveMethod);
		level = new IntegerSetting(
	          "Level", "The current level of this network variable", 2, 3, new LevelExposer(this), 0, 0, 255);
		attributes.add(level);
		signature.setName(address, app1, false);
	}
	
	/**
	 * Records the value, marks the variable state 3, logs and traces it with the source unit and
	 * any command result, then overwrites the saved file.
	 */
	public final void setValue(int value, int sourceUnit, CommandResult res)
	  { setValue(value);
	    setState(3);
	    final String thisMethod = "set";
	    String detail;
	    detail = thisMethod + 
	               " value=" + Integer.toString(value) +
	               " sourceUnit=" + Integer.toString(sourceUnit);
	    if (res != null)
	      detail += res.describe();
	    logInfo(detail);
	    TraceLog.record(true, application.getLabel(), thisMethod,
	                signature, Integer.toString(value), sourceUnit, res);
	    if (((CBusEnableControlApplication)application).isSaveStateEnabled())
	    {	File f = fileFor(signature.getPath());
		String v = Integer.toString(value);
		RandomAccessFile nvf = null;
		try {
		    nvf = new RandomAccessFile(f, "rw");
		    // Truncating first stops a shorter value leaving old digits behind: writing "7" over
		    // "255" without it would read back as "755".
		    nvf.setLength(0);
		    nvf.writeBytes(v);
		    nvf.close();
		} catch(IOException e) {
		    ((CBusBaseApplication)application).logWarning(
		      "Unable to write to enable nv file " + f.toString() +
		          "(" + e.getMessage() + ")");
		}
	    }	
	  }
	
	/**
	 * Sends only in state 3 or when force is set; otherwise it returns false and nothing is sent.
	 * On a CBusCommandException the failure goes to the application and the local value is
	 * unchanged, while after a successful send the single-argument setValue records the value
	 * without writing the saved file.
	 */
	public final boolean sendSet(int value, boolean force, CommandResult res)
	  { boolean success = false;
	    if (isState(3) || force)
	    {
	     CBusEnableSetCommand cmd = new CBusEnableSetCommand(res);
	     cmd.attach(contextFromMessage(res), application.getNetwork());
	     cmd.setGroupValue(application.getUnitAddress(), index, value);
	     try
	     {
	     	cmd.send();
	     } catch(CBusCommandException _ex)
	     {
	         application.onCommandFailed(_ex.getMessage(), res);
	         return success;
	     }
	     setValue(value);
	     success = true;
	    }
	    
	    return success;
	  }
	/**
	 * Returns true whether or not the file existed or was deleted.
	 */
	final boolean deleteSavedFile()
	  { File f = fileFor(signature.getPath());
	    f.delete();
	    return true;
	  }
	
	/**
	 * Same write as the end of setValue, without the logging and tracing.
	 */
	private void saveValue(int value) {
		if (((CBusEnableControlApplication)application).isSaveStateEnabled()) {
			File f = fileFor(signature.getPath());
			String v = Integer.toString(value);
			RandomAccessFile nvf = null;
			try {
				nvf = new RandomAccessFile(f, "rw");
				nvf.setLength(0);
				nvf.writeBytes(v);
				nvf.close();
			} catch (IOException e) {
				((CBusBaseApplication) application).logWarning("Unable to write to enable nv file "
					+ f.toString() + "(" + e.getMessage() + ")");
			}
		}
	}
	/**
	 * Drops a leading // and turns each / into -, e.g. //P/N/56/7 becomes P-N-56-7 in the project
	 * root, the name form that the application's restore reads back.
	 */
	public static File fileFor(String signature) {
		String sig = signature;
		if (sig.startsWith("//"))
			sig = sig.substring(2, sig.length());
		sig = sig.replace('/','-');
		String pathname = ProjectPaths.getRootDirectory();
		File f = new File(pathname, sig);
		return f;
	}
	int parseValue(StringTokenizer t)
	    throws MethodParameterException
	  { if (!t.hasMoreTokens())
	        throw new MethodParameterException("Value missing");
	    String valueString = t.nextToken();
	    int value = 0;
	    try {
	        // A non-numeric token is looked up as a level tag in the project; with no project it is
	        // refused.
	        value = AddressResolver.parseNumber(valueString);
	    } catch(NumberFormatException e) {
	        CBusBaseNetwork network;
	        if ((network = application.getNetwork()) == null || network.project == null)
	          throw new MethodParameterException("Bad value");
	        Project project;
	        if ((project = network.project) != null) {
	          try {
	              value = project.resolveLevelTag(valueString, signature.getAddress());
	          } catch(NumberFormatException _ex)
	          {
	              throw new MethodParameterException("Bad value");
	          }
	        }
	      }
	    return value;
	  }
}
