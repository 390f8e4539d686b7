/*
 * STAND-IN for the Nefer balancer server. The balancer is not part of this product and is not on
 * this machine; this small server answers the Balancer interface so that the library can be run
 * against something real. It keeps its groups in memory and listens on this machine only.
 */
package balancer;

import com.gallatix.balancing.nefer.BalancedGroup;
import com.gallatix.balancing.nefer.BalancerPOA;
import com.gallatix.balancing.nefer.GroupAlreadyExists;
import com.gallatix.balancing.nefer.InvalidProtocol;
import com.gallatix.balancing.nefer.InvalidTypeID;
import com.gallatix.balancing.nefer.NoObjectAvailable;
import com.gallatix.balancing.nefer.NoSuchGroup;
import com.gallatix.balancing.nefer.SelectionType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.OutputStream;
import org.omg.IOP.IORHelper;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers corbaloc:iiop:1.2@localhost:&lt;port&gt;/Nefer/Nefer/Balancer. Usage: StandInBalancer &lt;port&gt;
 */
public class StandInBalancer
	extends BalancerPOA
{
	private static final Logger LOGGER = LoggerFactory.getLogger(StandInBalancer.class);

	private final ORB orb;

	private final Random random = new Random();

	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();

	/**
	 * A balanced group: its members, each with the time of its last add, and what its first member fixed.
	 */
	private static final class Group
	{
		final String name;
		final SelectionType type;
		final int leaseTime;
		final Map<String, Long> members = new LinkedHashMap<String, Long>();
		String protocol;
		String typeId;
		int next;

		Group(String name, SelectionType type, int leaseTime) {
			this.name = name;
			this.type = type;
			this.leaseTime = leaseTime;
		}

		/**
		 * Drops the members not renewed within the lease time, and gives what is left.
		 */
		List<String> live() {
			if (this.leaseTime > 0) {
				long oldest = System.currentTimeMillis() - this.leaseTime * 1000L;
				this.members.values().removeIf(added -> added < oldest);
			}
			return new ArrayList<String>(this.members.keySet());
		}

		BalancedGroup info() {
			return new BalancedGroup(this.name, this.type, this.leaseTime, live().size());
		}
	}

	public StandInBalancer(ORB orb) {
		this.orb = orb;
	}

	@Override
	public synchronized BalancedGroup createBalancedGroup(String groupName, SelectionType type, int leaseTime)
		throws GroupAlreadyExists
	{
		LOGGER.info("createBalancedGroup {} {} lease {}s", groupName, type, leaseTime);
		if (this.groups.containsKey(groupName)) {
			throw new GroupAlreadyExists();
		}
		Group group = new Group(groupName, type, leaseTime);
		this.groups.put(groupName, group);
		return group.info();
	}

	@Override
	public synchronized void removeBalancedGroup(String groupName)
		throws NoSuchGroup
	{
		LOGGER.info("removeBalancedGroup {}", groupName);
		group(groupName);
		this.groups.remove(groupName);
	}

	@Override
	public synchronized BalancedGroup getBalancedGroupInfo(String groupName)
		throws NoSuchGroup
	{
		LOGGER.info("getBalancedGroupInfo {}", groupName);
		return group(groupName).info();
	}

	@Override
	public synchronized BalancedGroup[] listBalancedGroups() {
		LOGGER.info("listBalancedGroups");
		return this.groups.values().stream().map(Group::info).toArray(BalancedGroup[]::new);
	}

	@Override
	public synchronized void addUrl(String groupName, String objRef)
		throws InvalidProtocol, NoSuchGroup
	{
		LOGGER.info("addUrl {} {}", groupName, objRef);
		Group group = group(groupName);
		String protocol = protocolOf(objRef);
		if (group.protocol == null) {
			group.protocol = protocol;
		} else if (!group.protocol.equals(protocol)) {
			throw new InvalidProtocol(group.protocol, protocol);
		}
		add(group, objRef);
	}

	@Override
	public synchronized int deleteUrl(String groupName, String objRef)
		throws NoSuchGroup
	{
		LOGGER.info("deleteUrl {} {}", groupName, objRef);
		Group group = group(groupName);
		group.members.remove(objRef);
		return group.live().size();
	}

	@Override
	public synchronized String getUrl(String groupName)
		throws NoObjectAvailable, NoSuchGroup
	{
		Group group = group(groupName);
		List<String> live = group.live();
		if (live.isEmpty()) {
			LOGGER.info("getUrl {}: empty", groupName);
			throw new NoObjectAvailable(groupName);
		}
		int index = group.type == SelectionType.random ? this.random.nextInt(live.size()) : group.next++ % live.size();
		LOGGER.info("getUrl {}: {}", groupName, live.get(index));
		return live.get(index);
	}

	@Override
	public synchronized void addObject(String groupName, org.omg.CORBA.Object objRef)
		throws InvalidTypeID, NoSuchGroup
	{
		String ior = this.orb.object_to_string(objRef);
		String typeId = typeIdOf(objRef);
		LOGGER.info("addObject {} {}", groupName, typeId);
		Group group = group(groupName);
		if (group.typeId == null) {
			group.typeId = typeId;
		} else if (!group.typeId.equals(typeId)) {
			throw new InvalidTypeID(group.typeId, typeId);
		}
		add(group, ior);
	}

	@Override
	public synchronized void deleteObject(String groupName, org.omg.CORBA.Object objRef)
		throws NoSuchGroup
	{
		LOGGER.info("deleteObject {} {}", groupName, typeIdOf(objRef));
		group(groupName).members.remove(this.orb.object_to_string(objRef));
	}

	private Group group(String groupName)
		throws NoSuchGroup
	{
		Group group = this.groups.get(groupName);
		if (group == null) {
			throw new NoSuchGroup(groupName);
		}
		return group;
	}

	/**
	 * Adds a member, or renews its lease.
	 */
	private static void add(Group group, String member) {
		group.members.put(member, System.currentTimeMillis());
	}

	/**
	 * corbaloc:ssliop:1.2@host:port/key gives ssliop; corbaloc::host:port/key gives iiop; IOR:... gives IOR.
	 */
	private static String protocolOf(String url) {
		String rest = url.startsWith("corbaloc:") ? url.substring("corbaloc:".length()) : url;
		int colon = rest.indexOf(':');
		String protocol = colon < 0 ? rest : rest.substring(0, colon);
		return protocol.isEmpty() ? "iiop" : protocol;
	}

	/**
	 * The repository id that the object's IOR carries.
	 */
	private String typeIdOf(org.omg.CORBA.Object objRef) {
		OutputStream out = this.orb.create_output_stream();
		out.write_Object(objRef);
		return IORHelper.read(out.create_input_stream()).type_id;
	}

	public static void main(String[] args)
		throws Exception
	{
		if (args.length != 1) {
			System.err.println("Usage: StandInBalancer <port>");
			System.exit(1);
		}
		Properties props = new Properties();
		props.setProperty("jacorb.implname", "Nefer");
		props.setProperty("OAPort", args[0]);
		props.setProperty("OAIAddr", "127.0.0.1");
		ORB orb = ORB.init(new String[0], props);
		POA root = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
		POA poa = root.create_POA("Nefer", root.the_POAManager(), new org.omg.CORBA.Policy[] {
			root.create_lifespan_policy(LifespanPolicyValue.PERSISTENT),
			root.create_id_assignment_policy(IdAssignmentPolicyValue.USER_ID) });
		poa.activate_object_with_id("Balancer".getBytes(), new StandInBalancer(orb));
		root.the_POAManager().activate();
		LOGGER.info("Nefer balancer stand-in at corbaloc:iiop:1.2@localhost:{}/Nefer/Nefer/Balancer", args[0]);
		orb.run();
	}
}
