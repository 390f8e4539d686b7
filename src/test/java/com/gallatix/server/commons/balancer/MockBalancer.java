/*
 * Stands in for the remote balancer so client tests can run without a server. createBalancedGroup
 * makes a group's name entry, its empty URL and object sets and its BalancedGroup record. The add
 * and delete calls then change a set and the record's numUrls together, and getUrl and
 * getBalancedGroupInfo read them back. Tests call getBalancedGroupInfo to see what a client has
 * registered.
 */
package com.gallatix.server.commons.balancer;

import com.gallatix.balancing.nefer.BalancedGroup;
import com.gallatix.balancing.nefer.Balancer;
import com.gallatix.balancing.nefer.GroupAlreadyExists;
import com.gallatix.balancing.nefer.InternalFailure;
import com.gallatix.balancing.nefer.InvalidProtocol;
import com.gallatix.balancing.nefer.InvalidTypeID;
import com.gallatix.balancing.nefer.NoObjectAvailable;
import com.gallatix.balancing.nefer.NoSuchGroup;
import com.gallatix.balancing.nefer.SelectionType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.DomainManager;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.InterfaceDef;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.CORBA.PolicyListHolder;
import org.omg.CORBA.Request;
import org.omg.CORBA.SetOverrideType;

/**
 * In-memory Balancer for tests. Groups live in four collections keyed by group name, and all
 * four must stay in step. The CORBA Object methods only return null, false or 0.
 */
public class MockBalancer implements Balancer {
    
    private static final long serialVersionUID = 7522737731793374616L;
    /**
     * Membership test used by addUrl, deleteUrl, addObject, deleteObject and getUrl.
     * getBalancedGroupInfo checks groupInfos instead.
     */
    private final Set<String> groups = new HashSet<String>();
    /**
     * Holds the records that getBalancedGroupInfo hands out, and hands out these same instances. A
     * record fetched earlier therefore shows count changes made after it was fetched.
     */
    private final Map<String, BalancedGroup> groupInfos =
            new HashMap<String, BalancedGroup>();
    private final Map<String, Set<String>> urls =
            new HashMap<String, Set<String>>();
    private final Map<String, Set<org.omg.CORBA.Object>> objects =
            new HashMap<String, Set<org.omg.CORBA.Object>>();

    @Override
    public BalancedGroup createBalancedGroup(String groupName,
            SelectionType selectionType, int leaseTime)
            throws GroupAlreadyExists, InternalFailure {
        groups.add(groupName);
        urls.put(groupName, new HashSet<String>());
        objects.put(groupName, new HashSet<org.omg.CORBA.Object>());
        // numUrls starts at 0. addUrl, deleteUrl, addObject and deleteObject keep it equal to the
        // size of the group's URL and object sets together.
        BalancedGroup bg =
                new BalancedGroup(groupName, selectionType, leaseTime, 0);
        groupInfos.put(groupName, bg);
        return bg;
    }

    /**
     * Removes the name from all four collections. An unknown name throws nothing here, because
     * each remove simply finds no entry.
     */
    @Override
    public void removeBalancedGroup(String groupName) throws InternalFailure,
            NoSuchGroup {
        groups.remove(groupName);
        urls.remove(groupName);
        objects.remove(groupName);
        groupInfos.remove(groupName);
    }

    /**
     * Example: in a new group with count 0, calling addUrl twice with the same string leaves
     * numUrls at 1. The contains check stops the second call before the increment.
     */
    @Override
    public void addUrl(String groupName, String objRef)
            throws InvalidProtocol, InternalFailure, NoSuchGroup {
        if (groups.contains(groupName)) {
            if (!urls.get(groupName).contains(objRef)) {
                urls.get(groupName).add(objRef);
                groupInfos.get(groupName).numUrls++;
            }
        }
    }

    /**
     * Returns the count after the removal. With one URL bound, deleting it returns 0, while
     * deleting a URL that is absent returns the count unchanged. The count also includes objects,
     * so it can be above zero when the URL set is empty.
     */
    @Override
    public int deleteUrl(String groupName, String objRef)
            throws InternalFailure, NoSuchGroup {
        if (groups.contains(groupName)) {
            if (urls.get(groupName).remove(objRef)) {
                groupInfos.get(groupName).numUrls--;
            }
            return groupInfos.get(groupName).numUrls;
        } else {
            throw new NoSuchGroup(groupName);
        }
    }

    @Override
    public void addObject(String groupName, org.omg.CORBA.Object objRef)
            throws InvalidTypeID, InternalFailure, NoSuchGroup {
        // Same as addUrl: an unknown group is ignored and a duplicate is counted once.
        if (groups.contains(groupName) && objects.get(groupName).add(objRef)) {
            groupInfos.get(groupName).numUrls++;
        }
    }

    @Override
    public void deleteObject(String groupName, org.omg.CORBA.Object objRef)
            throws InternalFailure, NoSuchGroup {
        // Same as deleteUrl: the count drops only when the object was present.
        if (!groups.contains(groupName)) {
            throw new NoSuchGroup(groupName);
        }
        if (objects.get(groupName).remove(objRef)) {
            groupInfos.get(groupName).numUrls--;
        }
    }

    /**
     * The unknown-group check comes before the empty check, so a missing group reports NoSuchGroup
     * rather than NoObjectAvailable. Only the URL set is read, so objects added with addObject are
     * never returned here.
     */
    @Override
    public String getUrl(String groupName) throws NoObjectAvailable,
            NoSuchGroup {
        if (!groups.contains(groupName)) {
            throw new NoSuchGroup(groupName);
        } else if (urls.get(groupName).isEmpty()) {
            throw new NoObjectAvailable(groupName);
        }
        // With several URLs, which one comes back depends on HashSet iteration order. Only with a
        // single URL is the result fixed.
        return urls.get(groupName).iterator().next();
    }

    /**
     * Looks the group up in groupInfos rather than in groups. The record returned is the stored
     * instance that the add and delete methods update.
     */
    @Override
    public BalancedGroup getBalancedGroupInfo(String groupName)
            throws NoSuchGroup {
        BalancedGroup grpInf = groupInfos.get(groupName);
        if (grpInf == null) {
            throw new NoSuchGroup(groupName);
        }
        return grpInf;
    }

    /**
     * The order follows the HashMap and is not fixed. With no groups the result is an empty array.
     */
    @Override
    public BalancedGroup[] listBalancedGroups() {
        return groupInfos.values().toArray(new BalancedGroup[0]);
    }

    @Override
    public Request _create_request(Context ctx, String operation, NVList args,
            NamedValue result) {
        return null;
    }

    @Override
    public Request _create_request(Context ctx, String operation, NVList args,
            NamedValue result, ExceptionList exceptions,
            ContextList contextlist) {
        return null;
    }

    @Override
    public org.omg.CORBA.Object _duplicate() {
        return null;
    }

    @Override
    public Policy _get_client_policy(int type) {
        return null;
    }

    @Override
    public org.omg.CORBA.Object _get_component() {
        return null;
    }

    @Override
    public DomainManager[] _get_domain_managers() {
        return null;
    }

    @Override
    public InterfaceDef _get_interface() {
        return null;
    }

    @Override
    public org.omg.CORBA.Object _get_interface_def() {
        return null;
    }

    @Override
    public ORB _get_orb() {
        return null;
    }

    @Override
    public Policy _get_policy(int type) {
        return null;
    }

    @Override
    public Policy[] _get_policy_overrides(int[] types) {
        return null;
    }

    @Override
    public int _hash(int maximum) {
        return 0;
    }

    @Override
    public boolean _is_a(String repositoryId) {
        return false;
    }

    /**
     * Returns false even when passed this same instance, so an equivalence check involving this
     * mock never succeeds.
     */
    @Override
    public boolean _is_equivalent(org.omg.CORBA.Object that) {
        return false;
    }

    @Override
    public boolean _non_existent() {
        return false;
    }

    /**
     * Does nothing, because the mock keeps no reference count or other state for the CORBA object.
     */
    @Override
    public void _release() {
    }

    @Override
    public String _repository_id() {
        return null;
    }

    @Override
    public Request _request(String operation) {
        return null;
    }

    @Override
    public org.omg.CORBA.Object _set_policy_override(Policy[] policies,
            SetOverrideType setor) {
        return null;
    }

    @Override
    public org.omg.CORBA.Object _set_policy_overrides(Policy[] policies,
            SetOverrideType setor) {
        return null;
    }

    @Override
    public boolean _validate_connection(PolicyListHolder inconsistentPolicies) {
        return false;
    }
}
