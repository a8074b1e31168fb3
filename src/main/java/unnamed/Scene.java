package unnamed;

import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.SysEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/* The basic scene data structure.
 * This class holds all the info required to "play" or "record" a scene.
 */
public final class Scene extends AbstractNotifiable {

	/* A handle to the file, where this scene is stored. */
	private File       sceneFile;
	/* A handle to the default scene controller for this scene. */
	SceneManager controller;

	/* The last time this scene was saved, either through a record operation, or 
	 * by changing the scene file.  We use this to decide if we should reload the scene, 
	 * in order to bind any new objects within the scene.
	 */
	private Long       lastLoaded = new Long(0);
	
	/* A unique identifier for this scene. */
	public String name;
	/* This is a group, that this scene is going to play. */
	private String      playAddress; 
	/* This is a group, that this scene is going to record to. */
	private String      recordAddress; 
	
	/* The actions in this scene */
	private Vector<SceneSetItem> actions = new Vector<SceneSetItem>();

	/* internal objects in the Scene: */
	/* The group this scene is going to play. */
	private CBusGroup   playGroup;
	/* The group this scene is going to record to. */
	private CBusGroup   recordGroup;

	/**
	 * lastLoaded starts at 0, so the first play reloads from any existing file.
	 */
	Scene(SceneManager controller, String name) {
		this.controller   = controller;
		this.name         = name;
		this.lastLoaded   = new Long(0);
	}
	
	/*
	 * Get the name of this scene.
	 * @return Name of Scene
	 */
	public String getName() {return name;}
	
	/* Handle any events from the record/play group. */
	@Override
	public void onNotify(ManagedObject mo, int notifyType, CommandResult results) {
		/* If it is not a deliverd level, ignore it. */
		if(!(mo instanceof CBusGroup)) 
			return;
		CBusGroup group = (CBusGroup)mo;
		
		/* notify type > 0 means we have a real level notification. */
		if(notifyType > 0) {
			// Only positive notify types are queued. Groups are matched by identity against the
			// currently bound objects, giving 1 for play and 2 for record.
			if (group == playGroup) {
				controller.enqueue(new SceneAction(this,1,results));
			} else if(group == recordGroup) {
				controller.enqueue(new SceneAction(this,2, results));
			} else {
				SysEvent.log(1, 961, controller.signature,
					"Unknown notify from scene control group. Scene "+name+" group "+Integer.toString(group.getLevel()));
			}
		}
	}
	
	/* i/o: read scene from file. */
	/* Syntax, one statement per line:
	 * # comment till EOL
	 * record GA
	 * play GA
	 * set PA LV [RT]
	 */
	public void load(File file) {
		// sceneFile is set before opening, so a later reload retries this file even if it is
		// missing now.
		sceneFile = file;
		FileReader reader;
		StreamTokenizer st;
		
		try {
			st = new StreamTokenizer(reader=new FileReader(file));
		} catch(FileNotFoundException ex) {
			SysEvent.log(1, 962, controller.signature, "Missing scene file "+file.getName());
			return;
		}

		/* Set up the syntax. */
		st.resetSyntax();
		// Bytes 0 to 32 are whitespace and 33 to 255 are word characters. Numbers therefore arrive
		// as words and are parsed with parseInt, so "-5" or "0x10" stay words.
		st.whitespaceChars(0,32);
		st.wordChars(33,255);
		st.commentChar((int)'#');
		st.slashSlashComments(false);
		// EOL tokens make the optional ramp time line-bound. A number on the next line is not
		// taken as a ramp.
		st.eolIsSignificant(true);
		
		/* Process the file. */
		try {
			int token = st.nextToken();
			
			while(token != StreamTokenizer.TT_EOF) {
				
				/* Skip anything that is not a word, such as EOL. */
				if(token != StreamTokenizer.TT_WORD) {
					// Blank lines and comment-only lines reduce to EOL tokens and are skipped
					// here.
					token = st.nextToken();
					continue;
				}
				
				// Verbs are case-insensitive, but addresses are kept exactly as written.
				String verb = st.sval.toLowerCase();
				
				String address;
				token = st.nextToken();
				if(token != StreamTokenizer.TT_WORD) {
					reportSyntaxError(verb);
					// Every syntax error stops parsing. Actions read so far are kept, and groups
					// are still bound below.
					break;
				} 
				address = st.sval;

				/* Two forms: RECORD ads;  PLAY ads; */
				if(verb.equals("record")) {
					recordAddress = address;
					
					token = st.nextToken();
					continue;
				} else if(verb.equals("play")) {
					playAddress = address;
					
					token = st.nextToken();
					continue;
					
					/* Two forms: SET ads lv; SET ads lv rt; */
				} else if(verb.equals("set")) {
					int  level = 0; 
					int  time  = 0;

					token = st.nextToken();
					if(token != StreamTokenizer.TT_WORD) {
						reportSyntaxError(verb);
						break;
					} 
					try {
						level = Integer.parseInt(st.sval);
					} catch(NumberFormatException ex) {
						reportSyntaxError("bad set value");
						break;
					}
					
					token = st.nextToken();
					
					/* optional time value. */
					if(token == StreamTokenizer.TT_WORD) {
						try {
							time = Integer.parseInt(st.sval);
						} catch(NumberFormatException ex) {
							reportSyntaxError("bad set time");
							break;
						}
						token = st.nextToken();
					} 
					addAction(address,level,time);
				} else {
					reportSyntaxError("bad verb:"+verb);
					break;
				}
			} /* end while scanning entire file */

			/* Bind the groups. */
			reader.close();
			// This runs after a syntax-error break as well, and lastLoaded is then set, so a
			// broken file is not re-read until it changes again.
			bindGroups();
			
			/* record the load time. */
			lastLoaded = new Long(file.lastModified());
			return;
			
		} catch(IOException e) {
			// On a read error, groups stay unbound and lastLoaded is unchanged, so the next play
			// reloads.
			SysEvent.log(1, 963, controller.signature,"Error reading scene file: "+name);
			/* general IO exception */
			return;
		}
	}

	/*
	 * Add an action to the scene.
	 */
	private void addAction(String addr, int lvl, int ramp) {
		SceneSetItem e = new SceneSetItem(this);
		e.address = addr;
		
		// A non-zero ramp always gives a ramp action, even at level 0 or 255. For example, "set X
		// 255 4" becomes action 3, level 255, ramp 4. Without a ramp, 0 gives 2 (off), 255 gives 1
		// (on), and for instance 128 gives 3 with ramp 0. Levels are not range-checked.
		if(ramp != 0)
			/* Even if this says 'on', there really is a time, so we have to ramp it. */
			/* Same if this says off. */
			{
			e.action = 3;
			e.level = lvl;
			e.rampTime = ramp;
		} else {
			/* No time, so we can do an ON, or an OFF */
			if(lvl == 0)
				e.action = 2;
			else if(lvl == 255)
				e.action = 1;
			else {
				e.action = 3;
				e.level = lvl;
				e.rampTime = ramp;
			}
		}
		
		actions.addElement(e);
	}

	/* Issue a one line syntax error report. */
	private void reportSyntaxError(String verb) {
		SysEvent.log(1, 964, controller.signature,"Syntax error in scene file: "+name+" last token: "+verb);
	}

	private void bindGroups() {
		
		recordGroup = resolveGroup(recordAddress);
		if(recordGroup != null) {
			recordGroup.addListener(this);
			recordGroup.setProtected(true);
		}
		
		playGroup = resolveGroup(playAddress);
		if(playGroup != null) {
			playGroup.addListener(this);
			playGroup.setProtected(true);
		}
	}

	private CBusGroup resolveGroup(String address) {
		AddressResolver resolver = new AddressResolver();
		if(address == null)
			return null;
		try {
			// Only the first match is used, and a non-group match is logged like a parse error.
			ManagedObject mo = resolver.resolve(null,address,true,null).getMatch(0);
			if(!(mo instanceof CBusGroup)) {
				SysEvent.log(1, 965, controller.signature,
					"Bad address: "+address+" in scene: "+name);
				return null; 
			} 
			return (CBusGroup)mo;
		} catch(AddressParseException ex) {
			/* Oops - bad address */
			SysEvent.log(1, 965, controller.signature,
				"Bad address: "+address+" in scene: "+name);
			return null;
		}
	}
		
	/*
	 * Play this scene.
	 */
	public void play(CommandResult results) {
		
		/* The play group as bound before any reload. */
		CBusGroup group = playGroup;
		
		/* Log the play action. */
		SysEvent.log(6, 770, controller.signature,
			"Playing scene: "+this.name);
		
		/* Check the file load date: */
		if(sceneFile.lastModified() > lastLoaded.longValue()) {
			// A reload happens only when the file is newer than the last load or save.
			SysEvent.log(6, 772, controller.signature,
				"Reloading scene: "+this.name);
			reload();
		}

		/* Iterate the actions now. */
		for(Enumeration<SceneSetItem> ev = actions.elements(); ev.hasMoreElements(); ) {
			SceneSetItem event = ev.nextElement();
			boolean good = false;
			// Only action codes 1 to 3 are executed. Anything else, or an unresolved address, is
			// logged and skipped without stopping the rest.
			if(event.action > 0 && event.action <= 3) {
				/* Make sure we have a valid address */
				if(event.point == null) {
					// The resolved point is cached on the item, so resolution happens once per
					// loaded action.
					event.point = event.resolveAddress(event.address);
				} 
				if(event.point != null) {
					switch(event.action) {
						case 1:
							good = event.point.sendOn(results,false);
							break;
						case 2:
							good = event.point.sendOff(results,false);
							break;
						case 3:
							good = event.point.sendRamp(event.level, event.rampTime, false, results);
							break;
					}
				}
			}
			/* Handle bad actions. */
			if(!good) {
				SysEvent.log(3, 850, controller.signature,
					"Can't execute scene action for scene: "+this.name+" address: "+event.address);
			}
		}
			
		/* Turn off our play group.
		 */
		if(group != null) {
			// This is the group captured before any reload, so the group that triggered the play
			// is the one turned off.
			group.sendOff(results,false);
		}
	}
	
	/*
	 * Reload the scene from its file.
	 */
	private void reload() {
		unbind();
		load(sceneFile);
	} 
		
	/*
	 * Detach from the groups and drop all actions.
	 */
	private void unbind() {
		if(recordGroup != null) {
			recordGroup.removeListener(this);
		}

		if(playGroup != null) {
			playGroup.removeListener(this);
		}

		actions.removeAllElements();
	}

	/*
	 * Record the current state of each action into the scene file.
	 */
	public void record(CommandResult results) {

		SysEvent.log(6, 771, controller.signature,
			"Recording scene: "+name);

		/* Grab the action from the address. */
		for(Enumeration<SceneSetItem> ev = actions.elements(); ev.hasMoreElements(); ) {
			SceneSetItem action = ev.nextElement();
			// Items whose address cannot be resolved keep their previous action and level.
			if(action.point == null) {
				action.point = action.resolveAddress(action.address);
			}
			if(action.point != null) {
				int state = action.point.getLevel();
				// Level 255 is stored as on with level 0, 0 as off, and any other level as a ramp
				// with that level and ramp 0.
				switch(state) {
					case 0:
						action.action   = 2;
						action.level    = 0;
						action.rampTime = 0;
						break;
					case 255:
						/* This appears to be on. Do an ON */
						action.action   = 1;
						action.level    = 0;
						action.rampTime = 0;
						break;
					default:
						/* This scene is dimmed from on */
						action.action   = 3;
						action.level    = state;
						action.rampTime = 0;
						break;
				}
			}
		}
		
		/* Now we translate this event vector to the recorded scene. */
		save(); 
		
		/* Turn off our record group.
		 */
		if(recordGroup != null) {
			recordGroup.sendOff(results,false);
		}
	}
	
	/**
	 * This should rebuild the scene file.
	 */
	private void save() {

		/* Rebuild the scene file... */
		try {
			// lastLoaded is updated after this block even when writing fails, so play does not
			// reload a file just written.
			PrintWriter writer = new PrintWriter(new FileWriter(sceneFile));
			writer.println("# scene: "+name);
			writer.println("# written: "+DateFormat.getDateInstance().format(new Date()));
			if(playAddress != null)
				writer.println("play "+playAddress);
			if(recordAddress != null)
				writer.println("record "+recordAddress);
			for(Enumeration<SceneSetItem> ev = actions.elements(); ev.hasMoreElements(); ) {
				SceneSetItem action = ev.nextElement();
				// Items without an address are left out of the file.
				if(action.address == null) continue;
				switch(action.action) {
					case 1 : 
						writer.println("set "+action.address+" 255");
						break;
					case 2 : 
						writer.println("set "+action.address+" 0");
						break;
					case 3 : 
						// The ramp is always written as 0, so a loaded ramp time is lost. "set X
						// 255 4" saves as "set X 255 0" and reloads as a plain on.
						writer.println("set "+action.address+" "+Integer.toString(action.level)+" 0");
						break;
				}
			}
			
			/* Note that in all cases, we either get here,
			 * or get an exception, so closing the writer here is OK. */
			writer.close();
		} catch(IOException ex) {
			SysEvent.log(1, 966, controller.signature,
				"Error writing recorded scene: "+name+" error: "+ex);
		}

		/* catch up with the modified date. This means we will
		 * not re-load this file when a user requests play.
		 */
		lastLoaded = new Long(sceneFile.lastModified());
	}
}
