/*
 * Decodes incoming media transport SAL messages into named commands with parameters, and builds
 * and sends outgoing media transport commands. processResponse walks a string that may hold
 * several SAL commands back to back. Each command is parsed with SalCommand, given a command name
 * from its long-form or short-form code (and a sub-code for code 14), and filled into a
 * CGTAppMsgFormatter by the put helpers, which read values at fixed byte offsets of the command
 * data. The decoded command is then logged and recorded with TraceLog. Each sending method creates
 * a command object tied to the caller's CommandResult, attaches it to a context and the network,
 * sets the unit address and parameters, and sends it; a CBusCommandException is reported and
 * rethrown as a MethodException.
 */
package com.brinono.cgate.cbus.app.mediatransport;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.app.SALParameterRangeException;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodParameterException;

import unnamed.CGTAppMsgFormatter;
import unnamed.CommandResult;
import unnamed.CommandResultList;
import unnamed.SalCommand;
import unnamed.TraceLog;

/**
 * Declares no fields of its own: network, signature and unitAddress, used throughout, are not
 * declared here and come from CBusBaseApplication.
 */
public class CBusMediaTransportApplication extends CBusBaseApplication
{
  /**
   * Passes every argument unchanged to the base constructor and does no setup of its own.
   */
  public CBusMediaTransportApplication( CBusBaseNetwork network,
    int address, String name, String description )
  {
      super( network, address, name, description );

  }

  @Override
  public final int getLevel()
  {
    // The level is read from the network's signature on each call, so it follows that signature
    // rather than any value kept by this object.
    return network.signature.eventLevel;
  }

  /**
   * Returns false at the first command that will not parse, has an unknown code, or hits a
   * number-format or other unexpected error. Commands decoded before that point have already been
   * logged and traced. A parameter range error is logged and decoding carries on with the next
   * command. Returns true once the input is used up.
   */
  @Override
  protected final boolean processResponse( String s, int sourceUnit, CommandResult[] r )
  {
    String t = null;

    SalCommand salCommand = null;
    CommandResultList  res = null;
    CGTAppMsgFormatter   pars = null;

    // One wrapper is built for the whole message, so every decoded command is logged and traced
    // with the same results.
    res = new CommandResultList( r );

    // 's' keeps the whole message for error reports; 'remaining' holds the commands still to decode.
    String remaining = s;

    // Fewer than four characters cannot start another command, so a leftover of one to three
    // characters ends the loop and is ignored, and the method still returns true.
    while ( remaining.length() >= 4 )
    {
      salCommand = new SalCommand();

      // A parse failure stops the whole message, and any later commands in it are not decoded.
      if ( !salCommand.parse( remaining ) )
      {
        SysEvent.log( 4, 824, signature, "bad SAL command: " + remaining );

        // This is not a valid SAL command.
        return false;
      }

      // Store the remaining commands in the string.
      remaining = salCommand.getRemainder();

      // A fresh formatter for each command keeps parameters from one command out of the next
      // command's log line and trace.
      pars = new CGTAppMsgFormatter();

      try
      {
        // Create a variable to hold the command to be called.
        String command;

        // Codes 0 to 2 mean name messages in long form but stop, pause and set_category in short
        // form, so the form has to be checked before the code.
        if ( salCommand.isLongForm() )
        {
          switch ( salCommand.getCommandCode() )
          {
            // All three name messages share one data layout, which putNameParams decodes.
            case 0:
              command = "track_name";
              putNameParams( pars, salCommand.getData() );
              break;

            case 1:
              command = "selection_name";
              putNameParams( pars, salCommand.getData() );
              break;

            case 2:
              command = "category_name";
              putNameParams( pars, salCommand.getData() );
              break;

            default:
              // The whole original message s is logged, not only the unparsed rest, so the bad
              // command can be seen in context.
              SysEvent.log( 4, 824, signature, "unknown SAL command: " + s );
              return false;
          }
        } else
        {
          switch ( salCommand.getCommandCode() )
          {
            case 0:
              command = "stop";
              putGroup( pars, salCommand.getData() );
              break;

            case 1:
              command = "pause";
              putGroup( pars, salCommand.getData() );
              putOperationFlag( pars, salCommand.getData() );
              break;

            case 2:
              command = "set_category";
              putGroup( pars, salCommand.getData() );
              // Unlike most short-form commands, the category does not come from a whole byte. It
              // is read through readBits from byte 1 with the bounds 0 and 6.
              pars.add( "category", readBits( salCommand.getData(), "Category", 1, 0, 6 ) );
              break;

            case 3:
              command = "set_selection";
              putGroup( pars, salCommand.getData() );
              // The selection is sent as a high byte and a low byte.
              String selectionData = salCommand.getData();
              // Byte 1 is the high byte and byte 2 the low byte. For example, bytes 1 and 44 give
              // 1*256 + 44 = 300.
              int selection = ( readByteAt( selectionData, "Selection", 1 ) << 8 )
                + readByteAt( selectionData, "Selection", 2 );
              // A result above 32767, such as bytes 128 and 0 giving 32768, raises a range error.
              // That error is logged, and this command is neither logged nor traced.
              if ( selection > 32767 )
              {
                throw new SALParameterRangeException( "Selection out of range" );
              }
              pars.add( "selection", selection );
              break;

            case 4:
              command = "set_track";
              putGroup( pars, salCommand.getData() );
              // The track is read by readIntValue from offset 1 with an upper bound of
              // Integer.MAX_VALUE, so it is not limited to one byte.
              pars.add( "track", readIntValue( salCommand.getData(), "Track", 1, Integer.MAX_VALUE ) );
              break;

            case 5:
              command = "shuffle";
              putGroup( pars, salCommand.getData() );
              putOperationFlag( pars, salCommand.getData() );
              break;

            case 6:
              command = "repeat";
              putGroup( pars, salCommand.getData() );
              putOperation( pars, salCommand.getData() );
              break;

            case 7:
              command = "next_category";
              putGroup( pars, salCommand.getData() );
              putOperation( pars, salCommand.getData() );
              break;

            case 8:
              command = "next_selection";
              putGroup( pars, salCommand.getData() );
              putOperation( pars, salCommand.getData() );
              break;

            case 9:
              command = "next_track";
              putGroup( pars, salCommand.getData() );
              putOperation( pars, salCommand.getData() );
              break;

            case 10:
              command = "forward";
              putGroup( pars, salCommand.getData() );
              // putOperation has already added the value to pars, but a value rejected below
              // leaves the block before the formatter is used, so that addition has no effect.
              int forward_operation = putOperation( pars, salCommand.getData() );

              // Only the even values 0 to 12 are accepted. For example, 6 passes, while 3 or 14
              // raise a range error.
              if ( forward_operation != 0
                && forward_operation != 2
                && forward_operation != 4
                && forward_operation != 6
                && forward_operation != 8
                && forward_operation != 10
                && forward_operation != 12
              )
              {
                throw new SALParameterRangeException( "Operation has invalid value " + String.valueOf( forward_operation ) );
              }
              break;

            case 11:
              command = "rewind";
              putGroup( pars, salCommand.getData() );
              int rewind_operation = putOperation( pars, salCommand.getData() );

              // Uses the same even-values rule, 0 to 12, as forward.
              if ( rewind_operation != 0
                && rewind_operation != 2
                && rewind_operation != 4
                && rewind_operation != 6
                && rewind_operation != 8
                && rewind_operation != 10
                && rewind_operation != 12
              )
              {
                throw new SALParameterRangeException( "Operation has invalid value " + String.valueOf( rewind_operation ) );
              }
              break;

            case 12:
              command = "source_power";
              putGroup( pars, salCommand.getData() );
              putOperation( pars, salCommand.getData() );
              break;

            case 13:
              command = "total_tracks";
              putGroup( pars, salCommand.getData() );
              // The literal bound equals Integer.MAX_VALUE, the same limit that set_track uses.
              pars.add( "tracks", readIntValue( salCommand.getData(), "Tracks", 1, 2147483647 ) );
              break;

            // Case 15 is written before case 14. In a switch this order does not change which case
            // runs.
            case 15:
              command = "play";
              putGroup( pars, salCommand.getData() );
              break;

            case 14:
              // Code 14 is split further by its sub-code. Only sub-codes 1, 3 and 4 are handled,
              // and any other sub-code makes the whole message fail.
              switch ( salCommand.getSubCommandCode() )
              {
                case 1:
                    command = "status_request";
                    putGroup( pars, salCommand.getData() );
                    break;

                case 3:
                    command = "enumerate";
                    putGroup( pars, salCommand.getData() );
                    putEnumerationType( pars, salCommand.getData() );
                    // Type comes from byte 1 and start from byte 2. Each is range-checked before
                    // it is added.
                    putEnumerationStart( pars, salCommand.getData() );
                    break;

                case 4:
                    command = "enumeration_size";
                    putGroup( pars, salCommand.getData() );
                    putEnumerationType( pars, salCommand.getData() );
                    putEnumerationStart( pars, salCommand.getData() );
                    putEnumerationSize( pars, salCommand.getData() );
                    break;

                default:
                    SysEvent.log( 4, 824, signature, "unknown SAL command: " + s );
                    return false;
              }
              // Without this break, a handled sub-command would fall through into the default
              // case, which logs it as unknown and returns false.
              break;
            default:
              SysEvent.log( 4, 824, signature, "unknown SAL command: " + s );
              return false;
          }
        }

        t = pars.getText();
        // The space is added only when there are parameters, so the log line never has a doubled
        // separator.
        if ( t.length() > 0 ) t = " " + t;

        // Log the decoded command and pass it on to the trace.
        logInfo( command + t + " sourceUnit=" + Integer.toString( sourceUnit ) + res.describe() );
        // Each decoded command produces its own trace record, holding the parameter values and the
        // shared results.
        TraceLog.record( true, getLabel(), command, signature, pars.getValues(), sourceUnit, res.getResults() );

      } catch( NumberFormatException e )
      {
        SysEvent.log( 4, 824, signature, "bad SAL response: " + s );
        return false;
      } catch( SALParameterRangeException e )
      {
        // Unlike the other handlers, this one does not return, so the loop goes on with whatever
        // is left in remaining.
        SysEvent.log( 4, 824, signature, "bad SAL parameter: " + s + " - " + e.getMessage() );
      } catch( Exception e )
      {
        SysEvent.log( 4, 824, signature, "bad SAL response: " + s + " - " + e.getMessage() );
        return false;
      }
    }

    // Reached when all complete commands are consumed, including when some were skipped because of
    // range errors.
    return true;
  }

  // The variable 'p' and 't' are both temporary generic variables to hold data.

  private void putGroup( CGTAppMsgFormatter p, String t )
    throws SALParameterRangeException
  {
    // Every short-form and name command keeps its group at data offset 0.
    p.add( "group", readByteAt( t, "Media Link Group", 0 ) );
  }

  private int putOperation( CGTAppMsgFormatter p, String t )
    throws SALParameterRangeException
  {
    // The operation at byte 1 is not range-checked here. It is returned so callers such as forward
    // and rewind can apply their own rules.
    int o = readByteAt( t, "Operation", 1 );
    p.add( "operation", o );
    return o;
  }

  private int putEnumerationType( CGTAppMsgFormatter p, String t )
    throws SALParameterRangeException
  {
    int n = readByteAt( t, "Enumeration Type", 1 );
    // The non-short-circuit | evaluates both sides, but the result is the same as ||. Only types
    // 0, 1 and 2 are accepted.
    if ( ( n < 0 ) | ( n > 2 ) )
      throw new SALParameterRangeException(
        "Enumeration Type has invalid value " + String.valueOf( n ) );
    p.add( "type", n );
    return n;
  }

  private int putEnumerationStart( CGTAppMsgFormatter p, String t )
    throws SALParameterRangeException
  {
    // Start is read from byte 2, and any value from 0 to 255 is accepted.
    int n = readByteAt( t, "Enumeration Start", 2 );
    if ( ( n < 0 ) | ( n > 255 ) )
      throw new SALParameterRangeException(
        "Enumeration Start has invalid value " + String.valueOf( n ) );
    p.add( "start", n );
    return n;
  }

  private int putEnumerationSize( CGTAppMsgFormatter p, String t )
    throws SALParameterRangeException
  {
    int n = readByteAt( t, "Enumeration Size", 3 );
    // Size is read from byte 3 and must be 0 to 15. For example, 16 raises a range error.
    if ( ( n < 0 ) | ( n > 15 ) )
      throw new SALParameterRangeException( "Enumeration Size has invalid value "
        + String.valueOf( n ) );
    p.add( "size", n );
    return n;
  }

  private void putOperationFlag( CGTAppMsgFormatter p, String t )
    throws SALParameterRangeException
  {
    int n;

    n = readByteAt( t, "Operation", 1 );
    // Only 0 and 255 are accepted. For example, 1 or 254 raises a range error.
    if ( ( n != 0 ) && ( n != 255 ) )
    {
      throw new SALParameterRangeException("Operation has invalid value "
        + String.valueOf( n ) );
    }

    p.add( "operation", n );
  }

  private void putNameParams( CGTAppMsgFormatter p, String t )
    throws SALParameterRangeException
  {
    putGroup( p, t );

    // wni, total and sequence are all taken from byte 1 through readBits, each with its own
    // bounds.
    p.add( "wni", readBits( t, "wni", 1, 4, 6 ) );

    p.add( "total", readBits( t, "total", 1, 2, 3 ) );

    p.add( "sequence", readBits( t, "sequence", 1, 0, 1 ) );

    // The text starts at offset 2 and is read with readUtf8, which is passed the value 14.
    final String data = readUtf8( t, "text", 2, 14 );
    // The double quotes become part of the stored value itself, so both the log line and the trace
    // values contain them.
    p.add( "text", "\"" + data + "\"" );
  }

  // The following methods build and send media transport commands.

  public final void stop( int group, CommandResult res )
    throws MethodException
  {
    // Every sending method follows the same order: create the command with the caller's result,
    // attach a context taken from that result and the network, set the parameters (always starting
    // with this unit's address), then send.
    CBusMediaTransportStopCommand cmd;

    cmd = new CBusMediaTransportStopCommand( res );
    cmd.attach(contextFromMessage(res), network);
    cmd.setParameters( unitAddress, group );

    try
    {
      // Only a CBusCommandException from send is caught. It is reported first, and its message is
      // then passed to the caller as a MethodException.
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void play( int group, CommandResult res )
  throws MethodException
  {
    CBusMediaTransportPlayCommand cmd;

    cmd = new CBusMediaTransportPlayCommand( res );
    cmd.attach(contextFromMessage(res), network);
    // Like stop, play sends only the unit address and group.
    cmd.setParameters( unitAddress, group );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void pause( int group, int operation, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportPauseCommand cmd;

    cmd = new CBusMediaTransportPauseCommand( res );
    cmd.attach(contextFromMessage(res), network);
    // The operation is passed on without any check in this method. The 0-or-255 rule applies only
    // when a pause is decoded in processResponse.
    cmd.setParameters( unitAddress, group, operation );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void setCategory( int group, int category, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportSetCategoryCommand cmd;

    cmd = new CBusMediaTransportSetCategoryCommand( res );
    cmd.attach(contextFromMessage(res), network);
    // The category is passed on unchecked here.
    cmd.setParameters( unitAddress, group, category );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void setSelection( int group, int selection, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportSetSelectionCommand cmd;

    cmd = new CBusMediaTransportSetSelectionCommand( res );
    cmd.attach(contextFromMessage(res), network);
    // The selection is passed on unchecked here. The 32767 limit is applied only when a selection
    // is decoded in processResponse.
    cmd.setParameters( unitAddress, group, selection );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void setTrack( int group, int track, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportSetTrackCommand cmd;

    cmd = new CBusMediaTransportSetTrackCommand( res );
    cmd.attach(contextFromMessage(res), network);
    // The track is passed through as given.
    cmd.setParameters( unitAddress, group, track );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void shuffle( int group, int operation, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportShuffleCommand cmd;

    cmd = new CBusMediaTransportShuffleCommand( res );
    cmd.attach(contextFromMessage(res), network);
    cmd.setParameters( unitAddress, group, operation );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void repeat( int group, int operation, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportRepeatCommand cmd;

    cmd = new CBusMediaTransportRepeatCommand( res );
    cmd.attach(contextFromMessage(res), network);
    cmd.setParameters( unitAddress, group, operation );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void nextCategory( int group, int operation, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportNextCategoryCommand cmd;

    cmd = new CBusMediaTransportNextCategoryCommand( res );
    cmd.attach(contextFromMessage(res), network);
    cmd.setParameters( unitAddress, group, operation );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void nextSelection( int group, int operation, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportNextSelectionCommand cmd;

    cmd = new CBusMediaTransportNextSelectionCommand( res );
    cmd.attach(contextFromMessage(res), network);
    cmd.setParameters( unitAddress, group, operation );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void nextTrack( int group, int operation, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportNextTrackCommand cmd;

    cmd = new CBusMediaTransportNextTrackCommand( res );
    cmd.attach(contextFromMessage(res), network);
    cmd.setParameters( unitAddress, group, operation );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void forward( int group, int operation, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportForwardCommand cmd;

    cmd = new CBusMediaTransportForwardCommand( res );
    cmd.attach(contextFromMessage(res), network);
    // The even-values rule is applied only when a forward command is decoded, not in this method.
    cmd.setParameters( unitAddress, group, operation );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void rewind( int group, int operation, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportRewindCommand cmd;

    cmd = new CBusMediaTransportRewindCommand( res );
    cmd.attach(contextFromMessage(res), network);
    // As with forward, the operation is sent without the decoder's even-values check.
    cmd.setParameters( unitAddress, group, operation );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void totalTracks( int group, int tracks, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportTotalTracksCommand cmd;

    cmd = new CBusMediaTransportTotalTracksCommand( res );
    cmd.attach(contextFromMessage(res), network);
    cmd.setParameters( unitAddress, group, tracks );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void sourcePower( int group, int operation, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportSourcePowerCommand cmd;

    cmd = new CBusMediaTransportSourcePowerCommand( res );
    cmd.attach(contextFromMessage(res), network);
    cmd.setParameters( unitAddress, group, operation );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void statusRequest( int group, CommandResult res )
    throws MethodException
  {
    CBusMediaTransportStatusRequestCommand cmd;

    cmd = new CBusMediaTransportStatusRequestCommand( res );
    cmd.attach(contextFromMessage(res), network);
    // Sends only the unit address and group, like stop and play.
    cmd.setParameters( unitAddress, group );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void enumerate( int group, int type, int start,
    CommandResult res ) throws MethodException
  {
    CBusMediaTransportEnumerateCommand cmd;

    cmd = new CBusMediaTransportEnumerateCommand( res );
    cmd.attach(contextFromMessage(res), network);
    // Type and start are passed on here without the range checks that decoding applies.
    cmd.setParameters( unitAddress, group, type, start );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void enumerationSize( int group, int type, int start,
    int size, CommandResult res ) throws MethodException
  {
    CBusMediaTransportEnumerationSizeCommand cmd;

    cmd = new CBusMediaTransportEnumerationSizeCommand( res );
    cmd.attach(contextFromMessage(res), network);
    // Size is passed on here without the 0 to 15 check that decoding applies.
    cmd.setParameters( unitAddress, group, type, start,
      size );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void categoryName( int group, int wni, int total, int sequence, String txt, CommandResult res ) throws MethodException
  {
    try
    {
      // The text is converted to hex UTF-8 before any command object exists. Any failure becomes a
      // MethodParameterException, and nothing is sent.
      txt = toHexUtf8( txt );
    } catch( Exception e )
    {
      throw new MethodParameterException( e.getMessage() );
    }

    CBusMediaTransportCategoryNameCommand cmd;

    cmd = new CBusMediaTransportCategoryNameCommand( res );
    cmd.attach(contextFromMessage(res), network);
    // The converted hex text, not the caller's original string, is what reaches the command.
    cmd.setParameters( unitAddress, group, wni, total,
      sequence, txt );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void selectionName( int group, int wni, int total, int sequence, String txt, CommandResult res ) throws MethodException
  {
    try
    {
      // Converts the text in the same way as categoryName. If conversion fails, no command is
      // built.
      txt = toHexUtf8( txt );
    } catch( Exception e )
    {
      throw new MethodParameterException( e.getMessage() );
    }

    CBusMediaTransportSelectionNameCommand cmd;

    cmd = new CBusMediaTransportSelectionNameCommand( res );
    cmd.attach(contextFromMessage(res), network);
    cmd.setParameters( unitAddress, group, wni, total,
      sequence, txt );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

  public final void trackName( int group, int wni, int total, int sequence, String txt, CommandResult res ) throws MethodException
  {
    try
    {
      // Converts the text in the same way as the other name methods. If conversion fails, no
      // command is built.
      txt = toHexUtf8( txt );
    } catch( Exception e )
    {
      throw new MethodParameterException( e.getMessage() );
    }

    CBusMediaTransportTrackNameCommand cmd;

    cmd = new CBusMediaTransportTrackNameCommand( res );
    cmd.attach(contextFromMessage(res), network);
    cmd.setParameters( unitAddress, group, wni, total,
      sequence, txt );

    try
    {
      cmd.send();
    } catch( CBusCommandException e )
    {
      e.report();
      throw new MethodException( e.getMessage() );
    }
  }

}
