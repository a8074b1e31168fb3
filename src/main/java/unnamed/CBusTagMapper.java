/*
 * Turns a tag-model tree into TagDto objects, where each pairs a slash-joined numeric address with
 * a CBusTagMapDto of tag names. The tree runs Network → Application → Group/Level, or Device →
 * Channel → SubChannel. buildNetworkTags walks one network and emits a network tag, one tag per
 * supported application, and child tags shaped by the application address: device/channel for 206
 * and 228, groups plus device/channel/subchannel for 238, and groups with levels for the rest.
 * joinAddress builds every address, and isValidAddress filters out entries that are non-numeric or
 * 255 and above. All fields are static and no method in the class writes them, so calls share no
 * changing state.
 */
package unnamed;

import com.brinono.cgate.nac.NACJsonException;
import com.brinono.cgate.nac.NACJsonOrphanObjectException;
import com.brinono.cgate.nac.dto.CBusTagMapDto;
import com.brinono.cgate.nac.dto.LevelDto;
import com.brinono.cgate.nac.dto.TagDto;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.tag.model.Application;
import com.brinono.cgate.tag.model.Channel;
import com.brinono.cgate.tag.model.Device;
import com.brinono.cgate.tag.model.Group;
import com.brinono.cgate.tag.model.Level;
import com.brinono.cgate.tag.model.NACObject;
import com.brinono.cgate.tag.model.Network;
import com.brinono.cgate.tag.model.Project;
import com.brinono.cgate.tag.model.SubChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CBusTagMapper {
	/**
	 * Applications from 48 to 127 inclusive count as supported, on top of the addresses listed in
	 * SPECIAL_APP_ADDRESSES.
	 */
	private static int MIN_GROUP_ADDRESS=48;
	private static int MAX_GROUP_ADDRESS=127;
	private static int LIGHTING_APP_ADDRESS=56;
	private static int APP_ADDRESS_202 = 202;
	private static int APP_ADDRESS_203 = 203;
	private static int APP_ADDRESS_206 = 206;
	private static int APP_ADDRESS_228 = 228;
	private static int APP_ADDRESS_238 = 238;

	/**
	 * Lets addresses outside the 48..127 range, such as 202 or 238, still pass
	 * isSupportedApplication.
	 */
	private static Set<Integer> SPECIAL_APP_ADDRESSES = new HashSet<>(
			Arrays.asList(LIGHTING_APP_ADDRESS, APP_ADDRESS_202, APP_ADDRESS_203, APP_ADDRESS_206, APP_ADDRESS_228, APP_ADDRESS_238));

	/**
	 * Replaces the real network address at the start of a tag address when the local network
	 * should not be exposed.
	 */
	private static String ROOT_NETWORK_ADDRESS	= "0";

	

	
	/**
	 * Fills only the group name and levels, leaving network and application for the caller to set.
	 * A null group throws the orphan exception, which buildNetworkTags catches, logs and skips,
	 * unlike the plain NACJsonException.
	 */
	public static CBusTagMapDto toGroupTagMap(String applicationAddress, Group group) throws NACJsonException, NACJsonOrphanObjectException{
		CBusTagMapDto tagMapPayload = new CBusTagMapDto();
		
				
		if(group == null) {
			throw new NACJsonOrphanObjectException("Group does not exist, address="+applicationAddress);
		}
		tagMapPayload.setGroup(group.getTagName());
		List<LevelDto> levels = new ArrayList<LevelDto>();
		for(Level level : group.getLevel()){
			// Non-numeric level addresses are skipped the same way, as is anything outside 0..254.
			if(isValidAddress(level.getAddress())){ // if address 255, don't map to level.
				LevelDto levelDto = new LevelDto();
				levelDto.setText(level.getTagName());
				try {
					levelDto.setValue(new Integer(level.getAddress()));
				} catch (NumberFormatException e) {
					throw new NACJsonException("Invalid level.");
				}
				levels.add(levelDto);
			}
		}
		tagMapPayload.setLevels(levels);
		
		return tagMapPayload;
	}
	

	/**
	 * Puts the device tag name in the group slot and the channel name in the subgroup slot,
	 * leaving network and application unset. The device is checked first, so if both are null the
	 * device error is reported.
	 */
	public static CBusTagMapDto toChannelTagMap(Device device, Channel channel) throws NACJsonException{
		CBusTagMapDto tagMapPayload = new CBusTagMapDto();

		if(device==null){
			throw new NACJsonException("Device does not exist.");
		}
		tagMapPayload.setGroup(device.getTagName());

		if(channel==null){
			throw new NACJsonException("Channel does not exist.");
		}
		tagMapPayload.setsubgroup(channel.getTagName());
		
	
		return tagMapPayload;
	}

	/**
	 * Resolves each address of obj against the project through TagDatabase, and any lookup that
	 * finds nothing throws.
	 */
	private static TagDto toTagDto(NACObject obj, Project project, String networkAddressToMap) throws NACJsonException{
		TagDto tag = new TagDto();
		String mappedNetworkAddress = ROOT_NETWORK_ADDRESS;
		Network network = TagDatabase.findNetwork(project, obj.getNetworkAddress());
		if(network == null){
			throw new NACJsonException("Unable to match the network: "+obj.getNetworkAddress());
		}
		// The comparison ignores case. With networkAddressToMap "254", network 254 yields an
		// address beginning "0/", while network 253 keeps "253/".
		if(!networkAddressToMap.equalsIgnoreCase(network.getAddress())){
			mappedNetworkAddress  = network.getAddress();
		}

		Application application = TagDatabase.findApplication(network,  obj.getApplicationAddress());
		if(application == null){
			throw new NACJsonException("Unable to match the application: "+joinAddress(obj.getNetworkAddress(), obj.getApplicationAddress()));
		}
		
		CBusTagMapDto tagMapPayload;
		
		// Normal group
		if(null!=obj.getGroupAddress() && "".equalsIgnoreCase(obj.getDaliLine())){
			tag.setAddress(joinAddress(mappedNetworkAddress, obj.getApplicationAddress(), obj.getGroupAddress()));
			Group group = TagDatabase.findGroup(application, obj.getGroupAddress());
			if(group==null){
				throw new NACJsonException("Unable to match the group: "+joinAddress(obj.getNetworkAddress(), obj.getApplicationAddress(), obj.getGroupAddress()));
			}
			tagMapPayload = new CBusTagMapDto();
			tagMapPayload.setGroup(group.getTagName());

		// device channel
		}else{
			tag.setAddress(joinAddress(mappedNetworkAddress, obj.getApplicationAddress(), obj.getDeviceAddress(), 
					obj.getDaliLine(), obj.getDaliObjectId()));
			Device device = TagDatabase.findDevice(application, obj.getDeviceAddress());
			if(device == null){
				throw new NACJsonException("Cannot found Dali gatewway device object (Device) from project");
			}
			Channel channel = TagDatabase.findChannel(device, obj.getDaliLine());
			if(channel ==null){
				throw new NACJsonException("Cannot found Dali line object (Channel) from project.");
			}
			SubChannel[] subChannels = channel.getSubChannel();
			if(subChannels==null){
				throw new NACJsonException("Cannot found the list of Dali Objects (Subchannel) from project.");
			}
			SubChannel subChannel = null;
			// The loop does not stop at the first match, so if ids repeat, the last matching
			// subchannel is used.
			for(SubChannel sc :subChannels){
				if(sc.getAddress().equals(obj.getDaliObjectId())){
					subChannel = sc;	
				}
			}
			if(subChannel==null){
				throw new NACJsonException("Cannot found Dali Object (Subchannel) from project.");
			}
			tagMapPayload = toSubChannelTagMap(application, device, channel, subChannel);

		}
		// Both branches leave network and application to be filled here, after the branch ends.
		tagMapPayload.setNetwork(network.getTagName());
		tagMapPayload.setApplication(application.getTagName());
		tag.setCbusTagMap(tagMapPayload);
		return tag;
	}

	/**
	 * Leaves network unset, so callers such as toTagDto must set it themselves.
	 */
	public static CBusTagMapDto toSubChannelTagMap(Application application, Device device, Channel channel, SubChannel sc){
		CBusTagMapDto tagMapPayload = new CBusTagMapDto();
		tagMapPayload.setApplication(application.getTagName());
		tagMapPayload.setGroup(device.getTagName());
		tagMapPayload.setsubgroup(channel.getTagName());
		tagMapPayload.setNode(sc.getTagName());
		return tagMapPayload;
	}
	
	
	/**
	 * Build tags for network/app/group/device/dev/node
	 */
	public static Set<TagDto> buildNetworkTags(Network network, boolean preventLocalNetworkAddress) throws NACJsonException{
		Set<TagDto> tagsToSend = new HashSet<>();
		
		// Add map tag for network
		String mappedNetworkAddress = preventLocalNetworkAddress? ROOT_NETWORK_ADDRESS: network.getAddress();

		CBusTagMapDto networkMappingTag = new CBusTagMapDto();
		networkMappingTag.setNetwork(network.getTagName());
		TagDto networkTag = new TagDto();
		networkTag.setAddress(joinAddress(mappedNetworkAddress));
		networkTag.setCbusTagMap(networkMappingTag);
		// Results go into a HashSet, so whether equal tags collapse into one depends on TagDto's
		// equals and hashCode.
		tagsToSend.add(networkTag);


		// Add map tag for application
		for(Application app: network.getApplication()){
			// A non-numeric application address throws NumberFormatException here, and it is not
			// caught.
			int appAddress = Integer.parseInt(app.getAddress());
			// For example, 20 and 130 are skipped, while 56 and 202 are kept.
			if(!isSupportedApplication(appAddress)) {
				continue;
			}
			String appName = app.getTagName();

			CBusTagMapDto appMappingTag = new CBusTagMapDto();
			appMappingTag.setNetwork(network.getTagName());
			appMappingTag.setApplication(appName);

			TagDto appTag = new TagDto();
			appTag.setAddress(joinAddress(mappedNetworkAddress, Integer.toString(appAddress)));
			appTag.setCbusTagMap(appMappingTag);
			tagsToSend.add(appTag);

			
			// Add map tags for device -> channel
			if(APP_ADDRESS_206 == appAddress||APP_ADDRESS_228 == appAddress){
				//we need to find the channels within the devices
				for(Device dev: app.getDevice()){
					if(!isValidAddress(dev.getAddress())) {
						continue;	
					}
					for(Channel c : dev.getChannel()){
						if(!isValidAddress(c.getAddress())) {
							continue;	
						}
						// Yields four-part addresses such as "0/206/5/2". Devices or channels
						// whose addresses fail isValidAddress produce no tag.
						CBusTagMapDto tag = toChannelTagMap(dev,c);
						tag.setNetwork(network.getTagName());
						tag.setApplication(appName);

						TagDto groupTag = new TagDto();
						groupTag.setAddress(
								joinAddress(mappedNetworkAddress, Integer.toString(appAddress), dev.getAddress(), c.getAddress()));
						groupTag.setCbusTagMap(tag);
						tagsToSend.add(groupTag);
					}
				}
			}
			else if (APP_ADDRESS_238 == appAddress) {
				// A null group array simply means this application gets no group tags.
				if(null!= app.getGroup()){
					for(Group grp: app.getGroup()){
						if(!isValidAddress(grp.getAddress())) {
							continue;	
						}
						CBusTagMapDto groupMappingTag = new CBusTagMapDto();
						groupMappingTag.setNetwork(network.getTagName());
						groupMappingTag.setApplication(appName);
						groupMappingTag.setGroup(grp.getTagName());

						TagDto groupTag = new TagDto();
						groupTag.setAddress(
								joinAddress(mappedNetworkAddress, Integer.toString(appAddress), grp.getAddress()));
						groupTag.setCbusTagMap(groupMappingTag);
						tagsToSend.add(groupTag);
					}
				}

				// Add map tags for device -> channel -> sub-channel
				if(null!= app.getDevice()){
					for(Device dev: app.getDevice()){
						if(!isValidAddress(dev.getAddress())) {
							continue;	
						}
						// A valid device with no channel array aborts the whole build rather than
						// being skipped.
						if (dev.getChannel() == null) {
							throw new NACJsonException("Missing channel under device: "+dev.getTagName());
						}
						for(Channel c : dev.getChannel()){
							if(!isValidAddress(c.getAddress())) {
								continue;	
							}
							if (c.getSubChannel() == null) {
								throw new NACJsonException("Missing subchannel under channel: "+c.getTagName());
							}
							for(SubChannel sub : c.getSubChannel()){
								if(!isValidAddress(sub.getAddress())) {
									continue;	
								}
								
								CBusTagMapDto tag = new CBusTagMapDto();
								tag.setNetwork(network.getTagName());
								tag.setApplication(appName);
								tag.setGroup(dev.getTagName());
								tag.setsubgroup(c.getTagName());
								tag.setNode(sub.getTagName());

								TagDto subTag = new TagDto();
								// Yields five-part addresses such as "0/238/3/1/12", with node set
								// to the subchannel's tag name.
								subTag.setAddress(
										joinAddress(mappedNetworkAddress, Integer.toString(appAddress), dev.getAddress(), c.getAddress(), sub.getAddress()));
								subTag.setCbusTagMap(tag);
								tagsToSend.add(subTag);
							}
						}
					}
				}
			}
			else{
				//Group Modes
				for(Group group: app.getGroup()){
					if(!isValidAddress(group.getAddress())) {
						continue;	
					}														
					CBusTagMapDto tag;
					try {
						// Only the orphan exception is handled here. Any other NACJsonException
						// from a bad level propagates out of buildNetworkTags.
						tag = toGroupTagMap(Integer.toString(appAddress), group);
					} catch (NACJsonOrphanObjectException e) {
						SysEvent.log(SysEvent.statusLevel, SysEvent.statusCode, null, e.getMessage());
						continue;
					}
					tag.setNetwork(network.getTagName());
					tag.setApplication(appName);

					TagDto groupTag = new TagDto();
					groupTag.setAddress(
							joinAddress(mappedNetworkAddress, Integer.toString(appAddress), group.getAddress()));
					groupTag.setCbusTagMap(tag);
					tagsToSend.add(groupTag);
				}
			}
			
		}
		return tagsToSend;
	}

	/**
	 * Keeps the first slash segment of the address and copies only the network name, so "0/56/10"
	 * becomes "0". A null address throws.
	 */
	private static TagDto toNetworkTag(TagDto appTag) throws NACJsonException{

		TagDto networkTag = new TagDto();
		String address = appTag.getAddress();
		if(address != null){
			String[] parts = appTag.getAddress().split("/");
			try {
				networkTag.setAddress(parts[0]);
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new NACJsonException("Insufficient addresses in application, app address="+appTag.getAddress());
			}
			CBusTagMapDto mapping = new CBusTagMapDto();
			mapping.setNetwork(appTag.getCbusTagMap().getNetwork());
			networkTag.setCbusTagMap(mapping);
		}else{
			throw new NACJsonException("Invalid NAC address in application, app address="+appTag.getAddress());
		}
		return networkTag;
	}
	
	/**
	 * Keeps the first two segments, so "0/56/10" becomes "0/56". A one-segment address such as "0"
	 * has no parts[1], and that case is turned into a NACJsonException.
	 */
	private static TagDto toApplicationTag(TagDto groupTag) throws NACJsonException{

		TagDto appTag = new TagDto();
		String address = groupTag.getAddress();
		if(address != null){
			String[] parts = address.split("/");
			try {
				appTag.setAddress(joinAddress(parts[0], parts[1]));
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new NACJsonException("Insufficient addresses in application, app address="+groupTag.getAddress());
			}
			CBusTagMapDto mapping = new CBusTagMapDto();
			mapping.setNetwork(groupTag.getCbusTagMap().getNetwork());
			mapping.setApplication(groupTag.getCbusTagMap().getApplication());
			appTag.setCbusTagMap(mapping);
		}else{
			throw new NACJsonException("Invalid NAC address in application, app address="+groupTag.getAddress());
		}
		return appTag;
	}
	
	
	/**
	 * Prefixes each part with "/" and strips the leading slash at the end, so ("0","56","10")
	 * gives "0/56/10". No arguments gives "", and any empty part throws.
	 */
	public static String joinAddress(String... address) throws NACJsonException{
		StringBuilder sb = new StringBuilder();
		if(address.length>0){
			for(String s : address){
				if(s.length()>0){
					sb.append("/").append(s);
				}else{
					throw new NACJsonException("Invalid address.");
				}
			}
		}else{
			return "";
		}
		
		return sb.toString().substring(1);// start from index 1 to skip the "/" e.g. address = "/10/20"
	}
	
	/**
	 * Accepts 0 through 254 inclusive. "255", "-1", " 5" and null all return false, since parseInt
	 * neither trims nor accepts null and the NumberFormatException is caught.
	 */
	public static boolean isValidAddress(String address){
		int addressValue;
		try{
			addressValue = Integer.parseInt(address);
		}catch(NumberFormatException e){
			return false;
		}
		if( 0<=addressValue && addressValue < 255){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Unlike isValidAddress, this lets a NumberFormatException from a non-numeric string reach the
	 * caller.
	 */
	public static boolean isSupportedApplicationAddress(String appAddress) {
		return isSupportedApplication(Integer.parseInt(appAddress));
	}

	/**
	 * For example, 56 and 100 pass through the range check, 202 passes through the set, and 130
	 * fails both.
	 */
	private static boolean isSupportedApplication(int appAddress) {
		return SPECIAL_APP_ADDRESSES.contains(appAddress)
				|| (MIN_GROUP_ADDRESS	 <= appAddress	&&	 appAddress 	<= MAX_GROUP_ADDRESS);
	}
}
