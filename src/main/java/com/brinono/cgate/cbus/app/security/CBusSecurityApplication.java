/*
 * Keeps a cached model of a security panel and its zones by decoding incoming SAL data, and sends
 * arm, tamper, alarm, keypad, message and status-request commands back onto the network.
 * processResponse walks a hex string block by block and dispatches on each block's second byte to
 * a parse method. Each parse method updates one cached state field or a SecurityZone, and returns
 * text that is then logged and recorded. Zones live in an array indexed by zone number and are
 * created on demand by status reports, arm-ready reports, zone commands and address validation.
 * Each outgoing method builds one command object, attaches it to the network, sets its parameters
 * and sends it, turning a send failure into a MethodException.
 */
package com.brinono.cgate.cbus.app.security;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.app.SALParameterRangeException;
import com.brinono.cgate.cbus.app.UnknownSALCommandException;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.CanNotCreateException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodParameterException;

import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.ByteStringUtil;
import unnamed.CBusNetVar;
import unnamed.CommandResult;
import unnamed.CommandResultList;
import unnamed.ConfigProperty;
import unnamed.IntegerSetting;
import unnamed.TraceLog;

/**
 * One instance is one security application on a network, so the cached states and the zone array
 * belong to that instance, while the range and state constants are static and shared.
 */
public class CBusSecurityApplication extends CBusBaseApplication {
   /**
    * Highest usable zone number, set to 127 in the static block, which is also the last valid
    * index of the zones array.
    */
   static int MAX_ZONE;

   public CBusSecurityApplication(CBusBaseNetwork network, int id, String name, String description) {
      super(network, id, name, description);
      // zonesProperty comes from a field initializer, so it already exists here even though the
      // other properties are only built below; the handlers are given this application.
      attributes.add(this.zonesProperty);
      this.armStateProperty = new IntegerSetting("ArmState", "The arm state of this security application", 2, 8, new ArmStateHandler(this), 0, 0, Integer.MAX_VALUE);
      attributes.add(this.armStateProperty);
      this.alarmStateProperty = new ConfigProperty("AlarmState", "The alarm state of the security system", 2, 8, new AlarmStateHandler(this), "unknown");
      attributes.add(this.alarmStateProperty);
      this.tamperStateProperty = new ConfigProperty("TamperState", "The alarm state of the security system", 2, 8, new TamperStateHandler(this), "unknown");
      attributes.add(this.tamperStateProperty);
      this.panicStateProperty = new ConfigProperty("PanicState", "The panic state of the security system", 2, 8, new PanicStateHandler(this), "unknown");
      attributes.add(this.panicStateProperty);
      this.chargingStateProperty = new ConfigProperty("ChargingState", "The battery charging state of the security system", 2, 8, new ChargingStateHandler(this), "unknown");
      attributes.add(this.chargingStateProperty);
      this.mainsStateProperty = new ConfigProperty("MainsState", "The main power state of the security system", 2, 8, new MainsStateHandler(this), "unknown");
      attributes.add(this.mainsStateProperty);
      this.lowBatteryStateProperty = new ConfigProperty("LowBatteryState", "The low battery state of the security system", 2, 8, new LowBatteryStateHandler(this), "unknown");
      attributes.add(this.lowBatteryStateProperty);
      this.lineCutStateProperty = new ConfigProperty("LineCutState", "Alarm flag indicating the attached phone line has been cut", 2, 8, new LineCutStateHandler(this), "unknown");
      attributes.add(this.lineCutStateProperty);
      this.armFailedStateProperty = new ConfigProperty("ArmFailedState", "Alarm flag indicating that the security system failed to arm", 2, 8, new ArmFailedStateHandler(this), "unknown");
      attributes.add(this.armFailedStateProperty);
      this.fireAlarmStateProperty = new ConfigProperty("FireAlarmState", "Alarm flag indicating that a fire has been detected", 2, 8, new FireAlarmStateHandler(this), "unknown");
      attributes.add(this.fireAlarmStateProperty);
      this.gasAlarmStateProperty = new ConfigProperty("GasAlarmState", "An alarm flag indicating that the presence of gas has been detected", 2, 8, new GasAlarmStateHandler(this), "unknown");
      attributes.add(this.gasAlarmStateProperty);
      this.otherAlarmStateProperty = new ConfigProperty("OtherAlarmState", "An alarm flag indicating that a special alarm condition has been detected", 2, 8, new OtherAlarmStateHandler(this), "unknown");
      attributes.add(this.otherAlarmStateProperty);
      this.passwordEntryStateProperty = new IntegerSetting("PassEntryState", "The pass entry state of this security application", 2, 8, new PassEntryStateHandler(this), 0, 0, Integer.MAX_VALUE);
      attributes.add(this.passwordEntryStateProperty);
      // Starts the application in the same state as its network; isEnabled, onStart and onStop
      // change it afterwards.
      this.setState(network.getState());
   }

   /**
    * Returns the numbers of all existing zones as a comma-separated string, or an empty string
    * when there are none.
    */
   public final String getZoneList() {
      String list = "";

      // Starts at index 0 although zones are only created from MIN_ZONE up, so slot 0 only shows
      // up if something placed a zone there.
      for(int zone = 0; zone <= MAX_ZONE; ++zone) {
         if(this.zones[zone] != null) {
            list = list + Integer.toString(zone) + ",";
         }
      }

      // Drops the trailing comma: for zones 3 and 5 the loop builds "3,5," and this returns "3,5";
      // a single zone "7," becomes "7".
      if(list.length() > 1) {
         return list.substring(0, list.length() - 1);
      } else {
         return list;
      }
   }

   /**
    * Resolves a zone address into matches: "*" adds every existing zone, and a number adds that
    * zone, creating it first when create is set; a missing zone with create off adds nothing and
    * throws nothing.
    */
   @Override
   public final void validateAddress(String address, AddressMatchSet matches, boolean create, String options) throws AddressSyntaxException, CanNotCreateException {
      if(address.equals("*")) {
         // A wildcard can only select existing zones, so a create request with "*" is rejected
         // before anything is added.
         if(create) {
            throw new CanNotCreateException();
         }

         for(int zone = MIN_ZONE; zone <= MAX_ZONE; ++zone) {
            if(this.zones[zone] != null) {
               matches.add(this.zones[zone]);
            }
         }
      } else {
         int number;
         try {
            // Limits the number to MIN_ZONE..MAX_ZONE (1 to 127); a parse failure is reported as
            // an address syntax error rather than leaking NumberFormatException.
            number = AddressResolver.parseInRange(address, MIN_ZONE, MAX_ZONE);
         } catch (NumberFormatException e) {
            throw new AddressSyntaxException("Invalid zone address");
         }

         if(this.zones[number] != null) {
            matches.add(this.zones[number]);
         } else if(create) {
            // createZone returns false for an out-of-range number or a slot that is already
            // filled, and either case is reported as a bad address.
            if(this.createZone(number)) {
               matches.add(this.zones[number]);
            } else {
               throw new AddressSyntaxException("Invalid zone address");
            }
         }
      }

   }

   /**
    * Always reports the application as enabled, and moves it to state 3 as a side effect each time
    * it is asked.
    */
   @Override
   public final boolean isEnabled() {
      this.setState(3);
      return true;
   }

   /**
    * Clears every cached panel state before moving to state 4, so values from an earlier run are
    * never reported after a restart.
    */
   @Override
   public final void onStart() {
      this.resetStates();
      this.setState(4);
   }

   /**
    * Clears the cached states before moving to state 2; zone objects and their own states are
    * kept.
    */
   @Override
   public final void onStop() {
      this.resetStates();
      this.setState(2);
   }

   /**
    * Puts each of the thirteen cached state fields back to its UNSET value of -1; the zone array
    * is not touched.
    */
   private void resetStates() {
      this.armState = ARM_STATE_UNSET;
      this.tamperState = TAMPER_UNSET;
      this.panicState = PANIC_UNSET;
      this.alarmState = ALARM_UNSET;
      this.passwordEntryState = PASSWORD_ENTRY_UNSET;
      this.chargingState = CHARGING_UNSET;
      this.lowBatteryState = LOW_BATTERY_UNSET;
      this.lineCutState = LINE_CUT_UNSET;
      this.armFailedState = ARM_FAILED_UNSET;
      this.fireAlarmState = FIRE_ALARM_UNSET;
      this.gasAlarmState = GAS_ALARM_UNSET;
      this.otherAlarmState = OTHER_ALARM_UNSET;
      this.mainsState = MAINS_UNSET;
   }

   /**
    * Returns the zone for a number, or null for a number outside 1..127 as well as for a slot that
    * has no zone yet.
    */
   @Override
   public final CBusNetVar findGroup(int number) {
      return number >= MIN_ZONE && number <= MAX_ZONE ? this.zones[number] : null;
   }

   /**
    * Synchronized so that two concurrent address validations cannot both create a zone for the
    * same slot; returns true only when it placed a new zone.
    */
   private synchronized boolean createZone(int number) {
      if(number >= MIN_ZONE && number <= MAX_ZONE) {
         if(this.zones[number] != null) {
            return false;
         } else {
            this.zones[number] = new SecurityZone(number, this);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Logs this application's state first, then asks each existing zone to log its own.
    */
   @Override
   public final void logState() {
      SysEvent.log(3, 701, this.signature, new StringBuilder("state=").append(this.getState()).toString());

      for(int zone = MIN_ZONE; zone <= MAX_ZONE; ++zone) {
         if(this.zones[zone] != null) {
            this.zones[zone].logState();
         }
      }

   }

   static int MIN_ZONE;
   static int ZONE_COUNT;
   /**
    * Sized ZONE_COUNT + 1 = 128 so the zone number can be used directly as the index; the static
    * block runs before any instance exists, so the size is always 128.
    */
   SecurityZone[] zones = new SecurityZone[ZONE_COUNT + 1];
   private static int ARM_STATE_UNSET;
   private static int ARM_STATE_MIN;
   private static int ARM_STATE_DISARMED;
   private static int ARM_STATE_ARMING;
   private static int ARM_STATE_ARMED;
   private static int ARM_STATE_MAX;
   /**
    * Cached arm state: -1 until a panel report arrives, otherwise the value last decoded from
    * command 128 or a status report.
    */
   int armState = ARM_STATE_UNSET;
   private static int TAMPER_UNSET;
   private static int TAMPER_OFF;
   private static int TAMPER_ON;
   int tamperState = TAMPER_UNSET;
   private static int PANIC_UNSET;
   private static int PANIC_OFF;
   private static int PANIC_ON;
   int panicState = PANIC_UNSET;
   private static int ALARM_UNSET;
   private static int ALARM_OFF;
   private static int ALARM_ON;
   int alarmState = ALARM_UNSET;
   private static int LOW_BATTERY_UNSET;
   private static int LOW_BATTERY_DETECTED;
   private static int LOW_BATTERY_CORRECTED;
   int lowBatteryState = LOW_BATTERY_UNSET;
   private static int CHARGING_UNSET;
   private static int CHARGING_STOPPED;
   private static int CHARGING_STARTED;
   int chargingState = CHARGING_UNSET;
   private static int LINE_CUT_UNSET;
   private static int LINE_CUT_CLEARED;
   private static int LINE_CUT_RAISED;
   int lineCutState = LINE_CUT_UNSET;
   private static int ARM_FAILED_UNSET;
   private static int ARM_FAILED_CLEARED;
   private static int ARM_FAILED_RAISED;
   int armFailedState = ARM_FAILED_UNSET;
   private static int FIRE_ALARM_UNSET;
   private static int FIRE_ALARM_CLEARED;
   private static int FIRE_ALARM_RAISED;
   int fireAlarmState = FIRE_ALARM_UNSET;
   private static int GAS_ALARM_UNSET;
   private static int GAS_ALARM_CLEARED;
   private static int GAS_ALARM_RAISED;
   int gasAlarmState = GAS_ALARM_UNSET;
   private static int OTHER_ALARM_UNSET;
   private static int OTHER_ALARM_CLEARED;
   private static int OTHER_ALARM_RAISED;
   int otherAlarmState = OTHER_ALARM_UNSET;
   private static int PASSWORD_ENTRY_UNSET;
   private static int PASSWORD_ENTRY_MIN;
   private static int PASSWORD_ENTRY_MAX;
   int passwordEntryState = PASSWORD_ENTRY_UNSET;
   private static int MAINS_UNSET;
   private static int MAINS_FAILURE;
   private static int MAINS_RESTORED;
   int mainsState = MAINS_UNSET;
   private static int ARM_MODE_AWAY;
   private static int ARM_MODE_MIN;
   private static int ARM_MODE_NIGHT;
   private static int ARM_MODE_DAY;
   private static int ARM_MODE_VACATION;
   private static int ARM_MODE_HIGHEST;
   private static int PASSWORD_MAX_VALUE;
   private static int ZONE_STATE_MIN;
   private static int ZONE_STATE_MAX;

   /**
    * Decodes a string of hex-encoded SAL blocks, each starting with a code byte and a command
    * byte; returns false on the first malformed or unknown block, and true when every block was
    * handled or only skipped for a bad parameter.
    */
   @Override
   protected final boolean processResponse(String str, int srcAddr, CommandResult[] results) {
      int pos = 0;
      int maxLength = str.length();
      // Wraps the result array so that it can be handed on to zones and recorders and described in
      // the log line.
      CommandResultList reader = new CommandResultList(results);

      // A block needs at least four hex digits for its code and command bytes; fewer trailing
      // characters are left unread.
      while(pos <= maxLength - 4) {
         int origin;
         try {
            // The first byte of the block is the code byte, passed to every parse method as its
            // code or origin argument.
            origin = ByteStringUtil.firstByte(str.substring(pos, pos + 2));
         } catch (NumberFormatException e) {
            SysEvent.log(4, 824, this.signature, new StringBuilder("bad SAL response: ").append(str).toString());
            return false;
         }

         // ByteStringUtil.extractAddress turns the code byte into the number of bytes that follow
         // it; for example a length of 2 gives end = pos + 6, so the block holds a command byte at
         // pos + 2 and one parameter byte at pos + 4.
         int length = ByteStringUtil.extractAddress(origin);
         // end of this SAL block: command code byte, command byte and the parameter bytes, two hex digits each
         int end = pos + 2 + (length << 1);
         // A zero or negative length would never move pos forward, and an end past the string
         // means a truncated block, so both abort the whole response.
         if(length <= 0 || end > maxLength) {
            SysEvent.log(4, 824, this.signature, "unknown response: " + str);
            return false;
         }

         // Set only for commands 160 to 166 and passed to TraceLog.record with the event.
         boolean motion = false;

         try {
            int commandByte = ByteStringUtil.firstByte(str.substring(pos + 2, pos + 4));
            // Masks to 0..255 so the switch below sees an unsigned command value.
            int command = commandByte & 255;
            String parameters = "";
            // Each parser receives the whole block, code byte included, so its first parameter
            // byte is always at substring(4, 6).
            String sal = str.substring(pos, end);
            String sysEvent;
            switch(command) {
               case 128:
                  sysEvent = "system_arm";
                  parameters = this.parseArmState(origin, sal);
                  break;
               case 129:
                  sysEvent = "exit_delay_started";
                  parameters = parseExitDelay(origin, sal);
                  break;
               case 130:
                  sysEvent = "entry_delay_started";
                  parameters = parseEntryDelay(origin, sal);
                  break;
               case 131:
                  sysEvent = this.parseAlarmState(origin, sal);
                  break;
               case 132:
                  sysEvent = this.parseTamperState(origin, sal);
                  break;
               case 133:
                  sysEvent = this.parsePanicState(origin, sal);
                  break;
               // Zone commands are handed to the zone itself and set no event here, so nothing is
               // logged or recorded for them at this level.
               case 134:
               case 135:
               case 136:
               case 137:
               case 138:
               case 141:
               case 167:
                  sysEvent = null;
                  this.applyZoneCommand(origin, command, sal, srcAddr, reader.getResults());
                  break;
               case 139:
                  sysEvent = this.parseLowBatteryState(origin, sal);
                  break;
               case 140:
                  sysEvent = "battery_charging";
                  parameters = this.parseChargingState(origin, sal);
                  break;
               case 142:
                  sysEvent = "status_report_1";
                  parameters = this.parseStatusReport1(origin, sal);
                  break;
               case 143:
                  sysEvent = "status_report_2";
                  parameters = this.parseStatusReport2(origin, sal);
                  break;
               case 144:
                  sysEvent = "password_entry_status";
                  parameters = this.parsePasswordEntry(origin, sal);
                  break;
               case 145:
                  sysEvent = this.parseMainsState(origin, sal);
                  break;
               // parseArmReady returns null when a single zone is reported not ready, which also
               // suppresses the log and record step below.
               case 146:
                  sysEvent = this.parseArmReady(origin, sal, srcAddr, reader);
                  break;
               case 147:
                  sysEvent = "current_alarm_type";
                  parameters = parseChargingRate(origin, sal);
                  break;
               case 148:
                  sysEvent = "line_cut_alarm";
                  parameters = this.parseLineCutState(origin, sal);
                  break;
               case 149:
                  sysEvent = "arm_failed";
                  parameters = this.parseArmFailedState(origin, sal);
                  break;
               case 150:
                  sysEvent = "fire_alarm";
                  parameters = this.parseFireAlarmState(origin, sal);
                  break;
               case 151:
                  sysEvent = "gas_alarm";
                  parameters = this.parseGasAlarmState(origin, sal);
                  break;
               case 152:
                  sysEvent = "other_alarm";
                  parameters = this.parseOtherAlarmState(origin, sal);
                  break;
               // Both status request commands share one event; parseStatusRequest turns 160 into
               // "1" and 161 into "2".
               case 160:
               case 161:
                  sysEvent = "status_request";
                  motion = true;
                  parameters = parseStatusRequest(command, origin, sal);
                  break;
               case 162:
                  motion = true;
                  sysEvent = "arm";
                  parameters = parseArmMode(origin, sal);
                  break;
               case 163:
                  motion = true;
                  sysEvent = "tamper";
                  parameters = parseTamperMode(origin, sal);
                  break;
               case 164:
                  motion = true;
                  sysEvent = parseRaiseAlarm(origin, sal);
                  break;
               case 165:
                  motion = true;
                  sysEvent = "emulate_keypad";
                  parameters = this.parseEmulateKeypad(origin, sal);
                  break;
               case 166:
                  motion = true;
                  sysEvent = "display_message";
                  parameters = parseDisplayMessage(origin, length, sal);
                  break;
               default:
                  // An unknown command byte stops decoding of the rest of the string, because its
                  // block length cannot be trusted.
                  SysEvent.log(4, 824, this.signature, new StringBuilder("unknown SAL command: ").append(str).toString());
                  return false;
            }

            // Parameters are appended after a single space only when there are any, so events
            // without parameters log as the bare event name.
            String detail = parameters;
            if(parameters.length() > 0) {
               detail = " " + detail;
            }

            if(sysEvent != null) {
               this.logInfo(sysEvent + detail + " sourceUnit=" + Integer.toString(srcAddr) + reader.describe());
               TraceLog.record(motion, this.getLabel(), sysEvent, this.signature, parameters, srcAddr, reader.getResults());
            }

            // Moves to the next block; for a 6-digit block starting at 0 the next block is read
            // from position 6.
            pos = end;
         } catch (NumberFormatException e) {
            // Malformed hex inside a block aborts the whole response and returns false.
            SysEvent.log(4, 824, this.signature, new StringBuilder("bad SAL response: ").append(str).toString());
            return false;
         } catch (SALParameterRangeException e) {
            // A parameter outside its allowed range only skips this block; decoding goes on with
            // the next one.
            SysEvent.log(4, 824, this.signature, new StringBuilder("bad SAL parameter: ").append(str).append(" - ").append(e.getMessage()).toString());
            pos = end;
         } catch (Exception e) {
            // Any other failure, including an unknown code byte for a known command or a block too
            // short for its parameters, aborts the response.
            SysEvent.log(4, 824, this.signature, new StringBuilder("bad SAL response: ").append(str).append(" - ").append(e.getMessage()).toString());
            return false;
         }
      }

      return true;
   }

   /**
    * Code 1 means disarmed (state 0); code 122 carries the arm state as one parameter byte limited
    * to 0..127. Any other code is unknown and leaves armState as it was.
    */
   private String parseArmState(int code, String data) throws SALParameterRangeException, UnknownSALCommandException {
      int state;
      switch(code) {
         case 1:
            state = 0;
            break;
         case 122:
            try {
               state = parseHexInRange(data.substring(4, 6), 0, ARM_STATE_MAX);
            } catch (NumberFormatException e) {
               // Forgets the cached arm state before reporting a bad value, so a stale state is
               // not kept after an unreadable update.
               this.armState = ARM_STATE_UNSET;
               throw new SALParameterRangeException("Arm state out of range");
            }
            break;
         default:
            throw new UnknownSALCommandException("Unknown command " + data);
      }

      this.armState = state;
      // A disarm clears the isolated flag on every existing zone.
      if(this.armState == 0) {
         this.clearZoneFlags();
      }

      return Integer.toString(state);
   }

   /**
    * Only resets isolation; zone states and other zone fields are left as they are.
    */
   private void clearZoneFlags() {
      for(int number = MIN_ZONE; number <= MAX_ZONE; ++number) {
         if(this.zones[number] != null) {
            SecurityZone zone = this.zones[number];
            zone.isolated = false;
         }
      }

   }

   /**
    * Exit delay carries no parameters and is only accepted with code 9.
    */
   private static String parseExitDelay(int code, String data) throws UnknownSALCommandException {
      if(code == 9) {
         return "";
      } else {
         throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   private static String parseEntryDelay(int code, String data) throws UnknownSALCommandException {
      if(code == 9) {
         return "";
      } else {
         throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   /**
    * The flag parsers below share one pattern: code 1 clears the flag, code 121 raises it, and any
    * other code sets the cached value to UNSET before throwing.
    */
   private String parseAlarmState(int code, String data) throws UnknownSALCommandException {
      switch(code) {
         case 1:
            this.alarmState = ALARM_OFF;
            return "alarm_off";
         case 121:
            this.alarmState = ALARM_ON;
            return "alarm_on";
         default:
            this.alarmState = ALARM_UNSET;
            throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   private String parseTamperState(int code, String data) throws UnknownSALCommandException {
      switch(code) {
         case 1:
            this.tamperState = TAMPER_OFF;
            return "tamper_off";
         case 121:
            this.tamperState = TAMPER_ON;
            return "tamper_on";
         default:
            this.tamperState = TAMPER_UNSET;
            throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   private String parsePanicState(int code, String data) throws UnknownSALCommandException {
      switch(code) {
         case 1:
            this.panicState = PANIC_OFF;
            return "panic_cleared";
         case 121:
            this.panicState = PANIC_ON;
            return "panic_activated";
         default:
            this.panicState = PANIC_UNSET;
            throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   private String parseLowBatteryState(int code, String data) throws UnknownSALCommandException {
      switch(code) {
         case 1:
            this.lowBatteryState = LOW_BATTERY_CORRECTED;
            return "low_battery_corrected";
         case 121:
            this.lowBatteryState = LOW_BATTERY_DETECTED;
            return "low_battery_detected";
         default:
            this.lowBatteryState = LOW_BATTERY_UNSET;
            throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   /**
    * Code 10 carries one parameter byte, where only 0 (stopped) and 255 (started) are valid; any
    * other byte is a range error, so the block is skipped and chargingState keeps its value.
    */
   private String parseChargingState(int code, String data) throws SALParameterRangeException, UnknownSALCommandException {
      if(code == 10) {
         switch(parseHexInRange(data.substring(4, 6), 0, 255)) {
            case 0:
               this.chargingState = CHARGING_STOPPED;
               return "stopped";
            case 255:
               this.chargingState = CHARGING_STARTED;
               return "started";
            default:
               throw new SALParameterRangeException("bad charging state");
         }
      } else {
         this.chargingState = CHARGING_UNSET;
         throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   /**
    * Returns the parameter byte unchanged as decimal text; any parse problem, including a value
    * above 254, becomes a range error so only this block is skipped.
    */
   private static String parseChargingRate(int code, String data) throws SALParameterRangeException, UnknownSALCommandException {
      if(code == 10) {
         try {
            int value = parseHexInRange(data.substring(4, 6), 0, 254);
            return Integer.toString(value);
         } catch (Exception e) {
            throw new SALParameterRangeException("bad charging state");
         }
      } else {
         throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   private String parseLineCutState(int code, String data) throws UnknownSALCommandException {
      switch(code) {
         case 1:
            this.lineCutState = LINE_CUT_CLEARED;
            return "line_cut_alarm_cleared";
         case 121:
            this.lineCutState = LINE_CUT_RAISED;
            return "line_cut_alarm_raised";
         default:
            this.lineCutState = LINE_CUT_UNSET;
            throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   private String parseArmFailedState(int code, String data) throws UnknownSALCommandException {
      switch(code) {
         case 1:
            this.armFailedState = ARM_FAILED_CLEARED;
            return "arm_failed_cleared";
         case 121:
            this.armFailedState = ARM_FAILED_RAISED;
            return "arm_failed_raised";
         default:
            this.armFailedState = ARM_FAILED_UNSET;
            throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   private String parseFireAlarmState(int code, String data) throws UnknownSALCommandException {
      switch(code) {
         case 1:
            this.fireAlarmState = FIRE_ALARM_CLEARED;
            return "fire_alarm_cleared";
         case 121:
            this.fireAlarmState = FIRE_ALARM_RAISED;
            return "fire_alarm_raised";
         default:
            this.fireAlarmState = FIRE_ALARM_UNSET;
            throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   private String parseGasAlarmState(int code, String data) throws UnknownSALCommandException {
      switch(code) {
         case 1:
            this.gasAlarmState = GAS_ALARM_CLEARED;
            return "gas_alarm_cleared";
         case 121:
            this.gasAlarmState = GAS_ALARM_RAISED;
            return "gas_alarm_raised";
         default:
            this.gasAlarmState = GAS_ALARM_UNSET;
            throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   private String parseOtherAlarmState(int code, String data) throws UnknownSALCommandException {
      switch(code) {
         case 1:
            this.otherAlarmState = OTHER_ALARM_CLEARED;
            return "other_alarm_cleared";
         case 121:
            this.otherAlarmState = OTHER_ALARM_RAISED;
            return "other_alarm_raised";
         default:
            this.otherAlarmState = OTHER_ALARM_UNSET;
            throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   /**
    * Code 172 layout after the two header bytes: arm state byte, tamper byte, panic byte, then
    * eight zone bytes, each two hex digits.
    */
   private String parseStatusReport1(int code, String data) throws SALParameterRangeException, UnknownSALCommandException {
      if(code == 172) {
         int arm = parseHexInRange(data.substring(4, 6), 0, ARM_STATE_MAX);
         // Tamper and panic are checked before any zone is decoded, so a bad value here leaves all
         // cached state and all zones unchanged.
         int tamper = parseHexInRange(data.substring(6, 8), 0, 255);
         switch(tamper) {
            case 0:
               tamper = TAMPER_OFF;
               break;
            case 255:
               tamper = TAMPER_ON;
               break;
            default:
               throw new SALParameterRangeException("bad tamper state");
         }

         int panic = parseHexInRange(data.substring(8, 10), 0, 255);
         switch(panic) {
            case 0:
               panic = PANIC_OFF;
               break;
            case 255:
               panic = PANIC_ON;
               break;
            default:
               throw new SALParameterRangeException("bad panic state");
         }

         // Builds decimal text such as "2 0 255" followed by one " n" per zone, for example "2 0
         // 255 0 1 2 3 ...".
         String result = Integer.toString(arm) + " " + Integer.toString(tamper) + " " + Integer.toString(panic);

         // eight bytes of zone states, four zones per byte, covering zones 1 to 32
         for(int index = 0; index < 8; ++index) {
            // For index 3 the zones are 13 to 16 (firstZone 12) and the byte is read at offset 16.
            int firstZone = index << 2;
            int offset = 10 + (index << 1);
            String zoneByte = data.substring(offset, offset + 2);
            result = result + this.decodeZoneStates(firstZone, zoneByte);
         }

         // The cached application states are written only after all eight zone bytes decoded,
         // although zones decoded before a failure keep their new state.
         this.armState = arm;
         this.tamperState = tamper;
         this.panicState = panic;
         return result;
      } else {
         throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   /**
    * Code 173 carries only zone bytes, with no arm, tamper or panic fields.
    */
   private String parseStatusReport2(int code, String data) throws UnknownSALCommandException {
      if(code == 173) {
         String result = "";

         // twelve bytes of zone states, four zones per byte, starting after zone 32
         for(int index = 0; index < 12; ++index) {
            // Index 0 covers zones 33 to 36 from offset 4; index 11 covers zones 77 to 80 from
            // offset 26, so a full report needs 28 hex digits.
            int firstZone = 32 + (index << 2);
            int offset = 4 + (index << 1);
            String zoneByte = data.substring(offset, offset + 2);
            result = result + this.decodeZoneStates(firstZone, zoneByte);
         }

         return result;
      } else {
         throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   /**
    * Splits one zone byte into four two-bit states, stores each on its zone (creating it if
    * needed), and returns them as " a b c d".
    */
   private String decodeZoneStates(int firstZone, String zoneByte) {
      String result = "";
      int value = parseHexInRange(zoneByte, Integer.MIN_VALUE, Integer.MAX_VALUE);
      // 192 selects the top two bits; the mask moves two bits right for each following zone.
      int mask = 192;

      // two bits per zone, most significant pair first
      for(int index = 1; index <= 4; ++index) {
         int zone = firstZone + index;
         int state = value & mask;
         // Example: byte 0x1B (binary 00 01 10 11) gives states 0, 1, 2, 3 for zones firstZone+1
         // to firstZone+4.
         state >>>= 2 * (4 - index);
         state &= 3;
         mask >>>= 2;
         this.setZoneState(zone, state);
         result = result + " " + Integer.toString(state);
      }

      return result;
   }

   /**
    * Stores a decoded state on the zone, marking it -1 when the value falls outside 0..3.
    */
   private void setZoneState(int number, int state) {
      SecurityZone zone = this.getOrCreateZone(number);
      if(zone != null) {
         if(state < 0 || state > 3) {
            zone.state = -1;
            return;
         }

         zone.state = state;
      }

   }

   /**
    * Code 10 carries one parameter byte limited to 1..4, which is cached and returned as decimal
    * text.
    */
   private String parsePasswordEntry(int code, String data) throws UnknownSALCommandException {
      if(code == 10) {
         int state = parseHexInRange(data.substring(4, 6), 1, 4);
         this.passwordEntryState = state;
         return Integer.toString(state);
      } else {
         throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   private String parseMainsState(int code, String data) throws UnknownSALCommandException {
      switch(code) {
         case 1:
            this.mainsState = MAINS_RESTORED;
            return "mains_restored";
         case 121:
            this.mainsState = MAINS_FAILURE;
            return "mains_failure";
         default:
            this.mainsState = MAINS_UNSET;
            throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   /**
    * A zone byte of 0 means the whole system is ready to arm; a zone number in 1..127 is handed to
    * that zone as not ready.
    */
   private String parseArmReady(int code, String data, int sourceUnit, CommandResultList reader) throws UnknownSALCommandException {
      if(code == 10) {
         int number = parseHexInRange(data.substring(4, 6), 0, MAX_ZONE);
         if(number == 0) {
            return "arm_ready";
         }

         SecurityZone zone = this.getOrCreateZone(number);
         if(zone != null) {
            zone.reportArmNotReady(sourceUnit, reader.getResults());
         }

         // Returns null so processResponse neither logs nor records an application-level event;
         // the zone reports it instead.
         return null;
      } else {
         throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   /**
    * Maps command 160 to "1" and 161 to "2", the same numbers requestStatusReport accepts.
    */
   private static String parseStatusRequest(int command, int code, String data) throws UnknownSALCommandException {
      if(code == 9) {
         return Integer.toString(command + 1 - 160);
      } else {
         throw new UnknownSALCommandException("Unknown command " + data);
      }
   }

   /**
    * Maps the parameter byte to the names armSystem accepts: 1 away, 2 night, 3 day, 4 vacation,
    * 255 highest; values 5 to 254 are range errors.
    */
   private static String parseArmMode(int code, String describe) throws SALParameterRangeException, UnknownSALCommandException {
      if(code == 10) {
         switch(parseHexInRange(describe.substring(4, 6), ARM_MODE_MIN, 255)) {
            case 1:
               return "away";
            case 2:
               return "night";
            case 3:
               return "day";
            case 4:
               return "vacation";
            case 255:
               return "highest";
            default:
               throw new SALParameterRangeException("bad arm mode");
         }
      } else {
         throw new UnknownSALCommandException("Unknown command " + describe);
      }
   }

   /**
    * Code 1 decodes to "drop" and code 121 to "raise", the same words setTamper accepts.
    */
   private static String parseTamperMode(int code, String describe) throws UnknownSALCommandException {
      switch(code) {
         case 1:
            return "drop";
         case 121:
            return "raise";
         default:
            throw new UnknownSALCommandException("Unknown command " + describe);
      }
   }

   private static String parseRaiseAlarm(int code, String describe) throws UnknownSALCommandException {
      if(code == 121) {
         return "raise_alarm";
      } else {
         throw new UnknownSALCommandException("Unknown command " + describe);
      }
   }

   /**
    * Code 10 carries one key byte, which parseBits checks before it is returned as decimal text.
    */
   private String parseEmulateKeypad(int code, String describe) throws SALParameterRangeException, UnknownSALCommandException {
      if(code == 10) {
         return Integer.toString(CBusBaseApplication.parseBits(describe.substring(4, 6), "Key", 0, 0, 8, 0, 255));
      } else {
         throw new UnknownSALCommandException("Unknown command " + describe);
      }
   }

   /**
    * Accepts only blocks whose code byte has its top three bits set (mask 224) and whose length is
    * 1..19.
    */
   private static String parseDisplayMessage(int code, int length, String describe) throws UnknownSALCommandException {
      if(length > 0 && length <= 19 && (code & 224) == 224) {
         // Takes everything after the command byte: a length of 5 gives substring(4, 12), four
         // bytes of text.
         return escapeString(describe.substring(4, 2 + (length << 1)));
      } else {
         throw new UnknownSALCommandException("Unknown command " + describe);
      }
   }

   /**
    * Finds or creates the zone named by the first parameter byte and passes it the code byte, the
    * command and the whole block to apply.
    */
   private void applyZoneCommand(int modifiedState, int stateFlags, String data, int sourceUnit, CommandResult result) throws SALParameterRangeException, UnknownSALCommandException {
      int number;
      try {
         // A zone number that does not parse is turned into a range error, so only this block is
         // skipped.
         number = parseHexInRange(data.substring(4, 6), MIN_ZONE, MAX_ZONE);
      } catch (NumberFormatException e) {
         throw new SALParameterRangeException("bad zone value");
      }

      SecurityZone zone;
      zone = this.getOrCreateZone(number);
      zone.handleSalCommand(modifiedState, stateFlags, data, sourceUnit, result);
   }

   /**
    * Returns the zone at this index, creating and storing it on first use; the index must be
    * 0..127 to fit the array.
    */
   protected final SecurityZone getOrCreateZone(int defaultValue) {
      SecurityZone zone = this.zones[defaultValue];
      if(zone == null) {
         zone = new SecurityZone(defaultValue, this);
         this.zones[defaultValue] = zone;
      }

      return zone;
   }

   /**
    * Reports 127 channels, one per possible zone number 1..127.
    */
   @Override
   public final int getChannelCount() {
      return ZONE_COUNT;
   }

   /**
    * Only status reports 1 and 2 can be requested; any other number is rejected before a command
    * is built.
    */
   public final void requestStatusReport(int number, CommandResult result) throws MethodException {
      if(number > 0 && number <= 2) {
         CBusSecurityStatusRequestCommand command = new CBusSecurityStatusRequestCommand(result);
         // The command is attached to the context taken from the result and to the network before
         // its parameters are set and it is sent.
         command.attach(contextFromMessage(result), network);
         command.setParameters(this.unitAddress, number);

         try {
            command.send();
         } catch (CBusCommandException e) {
            e.report();
            throw new MethodException(e.getMessage());
         }
      } else {
         throw new MethodException("bad status number");
      }
   }

   /**
    * Matches the mode without regard to case and turns it into the byte that parseArmMode decodes
    * back into the same name.
    */
   public final void armSystem(String mode, CommandResult result) throws MethodException {
      mode = mode.toLowerCase();
      int armMode;
      if(mode.equals("away")) {
         armMode = 1;
      } else if(mode.equals("night")) {
         armMode = 2;
      } else if(mode.equals("day")) {
         armMode = 3;
      } else if(mode.equals("vacation")) {
         armMode = 4;
      } else {
         if(!mode.equals("highest")) {
            throw new MethodParameterException("bad arm mode");
         }

         armMode = 255;
      }

      // Failures from send are reported through the exception's own report call and then surfaced
      // to the caller as a MethodException.
      CBusSecurityArmSystemCommand command = new CBusSecurityArmSystemCommand(result);
      command.attach(contextFromMessage(result), network);
      command.setParameters(this.unitAddress, armMode);

      try {
         command.send();
      } catch (CBusCommandException e) {
         e.report();
         throw new MethodException(e.getMessage());
      }
   }

   /**
    * Only "raise" and "drop" are accepted, in any letter case.
    */
   public final void setTamper(String mode, CommandResult result) throws MethodException {
      mode = mode.toLowerCase();
      boolean raise;
      if(mode.equals("raise")) {
         raise = true;
      } else {
         if(!mode.equals("drop")) {
            throw new MethodParameterException("bad tamper mode");
         }

         raise = false;
      }

      CBusSecurityTamperCommand command = new CBusSecurityTamperCommand(result);
      command.attach(contextFromMessage(result), network);
      command.setParameters(this.unitAddress, raise);

      try {
         command.send();
      } catch (CBusCommandException e) {
         e.report();
         throw new MethodException(e.getMessage());
      }
   }

   /**
    * Takes no parameters beyond this application's unit address.
    */
   public final void raiseAlarm(CommandResult result) throws MethodException {
      CBusSecurityRaiseAlarmCommand command = new CBusSecurityRaiseAlarmCommand(result);
      command.attach(contextFromMessage(result), network);
      command.setParameters(this.unitAddress);

      try {
         command.send();
      } catch (CBusCommandException e) {
         e.report();
         throw new MethodException(e.getMessage());
      }
   }

   /**
    * Converts the key to two hex digits; a conversion failure, or a result that is not exactly two
    * characters, is rejected as a bad parameter.
    */
   public final void emulateKeypad(int value, CommandResult result) throws MethodException {
      String key;
      try {
         key = ByteStringUtil.toHexByte(value);
      } catch (Exception e) {
         throw new MethodParameterException(e.getMessage());
      }

      if(key != null && key.length() == 2) {
         CBusSecurityEmulateKeypadCommand command = new CBusSecurityEmulateKeypadCommand(result);
         command.attach(contextFromMessage(result), network);
         command.setParameters(this.unitAddress, key);

         try {
            command.send();
         } catch (CBusCommandException e) {
            e.report();
            throw new MethodException(e.getMessage());
         }
      } else {
         throw new MethodParameterException("Bad key value");
      }
   }

   /**
    * Translates backslash escapes, encodes each character as two hex digits, and sends the result
    * only if it fits in 34 digits, that is 17 bytes; for example "Hi\n" encodes to six digits.
    */
   public final void displayMessage(String message, CommandResult result) throws MethodException {
      String encoded;
      try {
         String text = message;
         StringBuffer buffer = new StringBuffer();
         int escaped = 0;

         int code;
         // translate backslash escapes and encode every character as two hex digits
         for(int index = 0; index < text.length(); ++index) {
            char ch = text.charAt(index);
            // The character after a backslash selects the escape: \\ for a backslash, \n, \r, \t,
            // or \x followed by exactly two hex digits.
            if(escaped != 0) {
               escaped = 0;
               switch(ch) {
                  case '\\':
                     code = 92;
                     break;
                  case 'n':
                     code = 10;
                     break;
                  case 'r':
                     code = 13;
                     break;
                  case 't':
                     code = 9;
                     break;
                  case 'x':
                     // \x needs two more characters: in "\x4" the x is at index 1, the length is
                     // 3, and 1 + 2 >= 3 rejects it.
                     if(index + 2 >= text.length()) {
                        throw new MethodParameterException("Bad escaped character");
                     }

                     code = Integer.parseInt(text.substring(index + 1, index + 3), 16);
                     // Skips the two hex digits just consumed so they are not encoded again as
                     // text.
                     index += 2;
                     break;
                  default:
                     throw new MethodParameterException("Bad escaped character");
               }
            } else {
               // A backslash produces no output itself; it only marks the next character as an
               // escape.
               if(ch == 92) {
                  escaped = 1;
                  continue;
               }

               code = ch;
            }

            buffer.append(ByteStringUtil.toHexByte(code));
         }

         encoded = buffer.toString();
      } catch (Exception e) {
         throw new MethodParameterException(e.getMessage());
      }

      // Any failure while encoding, such as non-hex digits after \x, was already turned into a
      // MethodParameterException above; here only the length is checked.
      if(encoded != null && encoded.length() <= 34) {
         CBusSecurityDisplayMessageCommand command = new CBusSecurityDisplayMessageCommand(result);
         command.attach(contextFromMessage(result), network);
         command.setParameters(this.unitAddress, encoded);

         try {
            command.send();
         } catch (CBusCommandException e) {
            e.report();
            throw new MethodException(e.getMessage());
         }
      } else {
         throw new MethodParameterException("Message too long");
      }
   }

   /**
    * Built in the field initializer rather than the constructor; every property is added to
    * attributes in the constructor.
    */
   ConfigProperty zonesProperty = new ConfigProperty("Zones", "List of zones in this application", 2, 8, new ZoneListHandler(this), "");
   IntegerSetting armStateProperty;
   ConfigProperty alarmStateProperty;
   ConfigProperty tamperStateProperty;
   ConfigProperty panicStateProperty;
   ConfigProperty chargingStateProperty;
   ConfigProperty mainsStateProperty;
   ConfigProperty lowBatteryStateProperty;
   ConfigProperty lineCutStateProperty;
   ConfigProperty armFailedStateProperty;
   ConfigProperty fireAlarmStateProperty;
   ConfigProperty gasAlarmStateProperty;
   ConfigProperty otherAlarmStateProperty;
   IntegerSetting passwordEntryStateProperty;

   static {
      // Runs once when the class is first loaded and before any instance exists, so the zones
      // array and the range checks always see these values.
      MAX_ZONE = 127;
      MIN_ZONE = 1;
      // 127 - 1 + 1 = 127 zones, numbered 1 to 127.
      ZONE_COUNT = MAX_ZONE - MIN_ZONE + 1;
      // Every UNSET value is -1, which can never come from a decoded byte, so "no report yet"
      // stays distinct from a real state.
      ARM_STATE_UNSET = -1;
      ARM_STATE_MIN = 0;
      ARM_STATE_DISARMED = 0;
      ARM_STATE_ARMING = 1;
      ARM_STATE_ARMED = 2;
      ARM_STATE_MAX = 127;
      TAMPER_UNSET = -1;
      TAMPER_OFF = 0;
      TAMPER_ON = 255;
      PANIC_UNSET = -1;
      PANIC_OFF = 0;
      PANIC_ON = 255;
      ALARM_UNSET = -1;
      ALARM_OFF = 0;
      ALARM_ON = 255;
      LOW_BATTERY_UNSET = -1;
      LOW_BATTERY_DETECTED = 0;
      LOW_BATTERY_CORRECTED = 1;
      CHARGING_UNSET = -1;
      CHARGING_STOPPED = 0;
      CHARGING_STARTED = 255;
      LINE_CUT_UNSET = -1;
      LINE_CUT_CLEARED = 0;
      LINE_CUT_RAISED = 1;
      ARM_FAILED_UNSET = -1;
      ARM_FAILED_CLEARED = 0;
      ARM_FAILED_RAISED = 1;
      FIRE_ALARM_UNSET = -1;
      FIRE_ALARM_CLEARED = 0;
      FIRE_ALARM_RAISED = 1;
      GAS_ALARM_UNSET = -1;
      GAS_ALARM_CLEARED = 0;
      GAS_ALARM_RAISED = 1;
      OTHER_ALARM_UNSET = -1;
      OTHER_ALARM_CLEARED = 0;
      OTHER_ALARM_RAISED = 1;
      PASSWORD_ENTRY_UNSET = -1;
      PASSWORD_ENTRY_MIN = 1;
      PASSWORD_ENTRY_MAX = 4;
      MAINS_UNSET = -1;
      MAINS_FAILURE = 0;
      MAINS_RESTORED = 255;
      ARM_MODE_AWAY = 1;
      ARM_MODE_MIN = 1;
      ARM_MODE_NIGHT = 2;
      ARM_MODE_DAY = 3;
      ARM_MODE_VACATION = 4;
      ARM_MODE_HIGHEST = 255;
      PASSWORD_MAX_VALUE = 255;
      ZONE_STATE_MIN = 0;
      ZONE_STATE_MAX = 254;
   }
}
