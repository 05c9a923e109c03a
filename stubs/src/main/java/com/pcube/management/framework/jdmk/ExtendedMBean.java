/*
 * Stands in for the outside management framework: the base of the program's dynamic MBeans.
 */
package com.pcube.management.framework.jdmk;

import com.pcube.management.common.InvocationHelper;
import com.pcube.management.framework.agent.Configuration;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;

/**
 * A dynamic MBean: subclasses fill the info arrays in buildDynamicMBeanInfo and handle their
 * attributes; operations call the subclass's public method of that name and signature.
 */
public abstract class ExtendedMBean extends NotificationBroadcasterSupport implements DynamicMBean, MBeanRegistration {
    protected MBeanAttributeInfo[] mBeanAttributes;
    protected MBeanOperationInfo[] mBeanOperations;
    protected MBeanNotificationInfo[] mBeanNotifications;
    protected MBeanInfo mBeanInfo;
    protected MBeanSecurityInfo mBeanSecurityInfo;

    private MBeanServer mBeanServer;

    /** Builds the info before the subclass's fields are set, so those builders must cope. */
    public ExtendedMBean() {
        buildDynamicMBeanInfo();
        buildDynamicMBeanSecurityInfo();
    }

    /** The MBean-unique part of the name. */
    protected abstract String getMBeanName();

    protected String getMBeanDescription() {
        return getMBeanName();
    }

    protected void buildDynamicMBeanInfo() {
        mBeanInfo = new MBeanInfo(getClass().getName(), getMBeanDescription(), mBeanAttributes, null, mBeanOperations,
                mBeanNotifications);
    }

    /** The stand-in agent has no users, so there are no access rules to build. */
    protected void buildDynamicMBeanSecurityInfo() {
    }

    protected void addMBeanAttributeInfos(MBeanAttributeInfo[] infos) {
        mBeanAttributes = append(mBeanAttributes, infos, new MBeanAttributeInfo[0]);
    }

    protected void addMBeanOperationInfos(MBeanOperationInfo[] infos) {
        mBeanOperations = append(mBeanOperations, infos, new MBeanOperationInfo[0]);
    }

    private static <T> T[] append(T[] first, T[] second, T[] empty) {
        List<T> all = new ArrayList<T>();
        if (first != null) {
            all.addAll(Arrays.asList(first));
        }
        all.addAll(Arrays.asList(second));
        return all.toArray(empty);
    }

    public MBeanInfo getMBeanInfo() {
        return mBeanInfo;
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        return mBeanNotifications == null ? new MBeanNotificationInfo[0] : mBeanNotifications.clone();
    }

    protected MBeanServer getMBeanServer() {
        return mBeanServer;
    }

    /** Called by the agent once all the configured MBeans are registered. */
    public void postAllRegister() {
    }

    /** Called by the agent on shutdown. */
    public void stopMBean() {
    }

    public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException {
        throw new AttributeNotFoundException("No attribute " + attributeName + " in " + getMBeanName());
    }

    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException,
            ReflectionException {
        throw new AttributeNotFoundException("No writable attribute " + attribute.getName() + " in " + getMBeanName());
    }

    /** The attributes that could be read; the others are left out. */
    public AttributeList getAttributes(String[] attributeNames) {
        AttributeList list = new AttributeList();
        for (String name : attributeNames) {
            try {
                list.add(new Attribute(name, getAttribute(name)));
            } catch (Exception e) {
                // left out of the list
            }
        }
        return list;
    }

    /** The attributes that could be set; the others are left out. */
    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList list = new AttributeList();
        for (Object o : attributes) {
            try {
                setAttribute((Attribute) o);
                list.add(o);
            } catch (Exception e) {
                // left out of the list
            }
        }
        return list;
    }

    /** A hook before every invoke; the stand-in agent has no access rules to check. */
    protected void preInvoke(String operationName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
    }

    /** Calls the public method of this MBean with the operation's name and signature. */
    public Object invoke(String operationName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        Method method;
        try {
            method = getClass().getMethod(operationName, InvocationHelper.stringArrayToClassArray(signature));
        } catch (Exception e) {
            throw new ReflectionException(e, "No operation " + operationName + " in " + getMBeanName());
        }
        try {
            return method.invoke(this, params == null ? new Object[0] : params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Error) {
                throw new RuntimeErrorException((Error) cause, cause.toString());
            }
            throw new MBeanException((Exception) cause, cause.toString());
        } catch (Exception e) {
            throw new ReflectionException(e, e.toString());
        }
    }

    /**
     * Reads a state file under the agent's base directory: it must carry this id and a version
     * from minVersion to maxVersion; the rest goes to loadState(InputStream, int).
     */
    protected Object loadState(String fileName, String id, int minVersion, int maxVersion) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(stateFile(fileName)));
        try {
            String fileId = in.readUTF();
            int version = in.readInt();
            if (!fileId.equals(id) || version < minVersion || version > maxVersion) {
                throw new IOException(fileName + " holds " + fileId + " version " + version + ", not " + id + " version "
                        + minVersion + "-" + maxVersion);
            }
            return loadState(in, version);
        } finally {
            in.close();
        }
    }

    /** Reads the state that saveState(OutputStream) wrote; there is none by default. */
    protected Object loadState(InputStream in, int internalStateVersion) throws IOException {
        return null;
    }

    /** Writes a state file under the agent's base directory, headed by its id and version. */
    protected void saveState(String fileName, String id, int version) throws IOException {
        File file = stateFile(fileName);
        file.getAbsoluteFile().getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeUTF(id);
            out.writeInt(version);
            saveState(out);
        } finally {
            out.close();
        }
    }

    /** Writes this MBean's state; there is none by default. */
    public void saveState(OutputStream out) throws IOException {
    }

    private static File stateFile(String fileName) {
        return new File(Configuration.getValue("filemanager.defaultPath"), fileName);
    }

    public ObjectName preRegister(MBeanServer server, ObjectName name) {
        mBeanServer = server;
        return name;
    }

    public void postRegister(Boolean registrationDone) {
    }

    public void preDeregister() {
    }

    public void postDeregister() {
    }
}
