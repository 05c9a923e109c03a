/*
 * Runs a command loop on its own thread that reads objects from an input stream and drives the
 * worker's adapter, writing replies to the output stream. An Invoke calls a public adapter method
 * by reflection; fixed strings start, stop, reset or shut down the worker or read one property; a
 * String[] reads several properties; an AdapterAttribute sets one; and a Query updates the
 * adapter's current written file. The streams must already be open when the controller is built,
 * and the loop ends only after a "shutdown action" request.
 */
package com.cisco.scmscm.adapters;

import com.cisco.scmscm.adapters.helpers.AdapterAttribute;
import com.cisco.scmscm.common.BufferedObjectInputStream;
import com.cisco.scmscm.common.BufferedObjectOutputStream;
import com.cisco.scmscm.common.UserLog;
import com.pcube.management.common.InvocationHelper;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class Controller extends Thread {

    BufferedObjectInputStream in;
    BufferedObjectOutputStream out;
    Worker worker;
    /**
     * Static but reassigned by every constructor call from the runtime class name, so all
     * instances share whichever logger was set last.
     */
    protected static Logger logcat;

    Controller(Worker worker, BufferedObjectInputStream in, BufferedObjectOutputStream out) {
        this.worker = worker;
        this.in = in;
        this.out = out;
        logcat = Logger.getLogger(getClass().getName());
    }

    public void run() {
        setName("ctrl/" + worker.getAdapter().getDisplayableName());
        Object obj = null;
        boolean cont = true;
        BaseAdapter.notification(5200, "Starting adapter "
                + worker.getAdapter().getDisplayableName());
        UserLog.info("Starting adapter "
                + worker.getAdapter().getDisplayableName());
        // The catch sits inside the loop, so a failing request is logged and the next object is
        // read; no reply is sent for a step that threw before its write.
        while (cont) {
            try {
                obj = null;

                logcat.debug("Er, attmepting to, like, read an object");
                obj = in.readObject();
                if (obj instanceof Invoke) {
                    logcat.debug("Whoops! got an Invoke...");
                    
                    String[] sig = ((Invoke) obj).getSignature();
                    logcat.debug("Got signature of length " + sig.length);

                // Converts the type names from the Invoke into Class objects so getMethod matches
                // the exact overload; getMethod only finds public methods, inherited ones
                // included.
                Class[] classSignature = InvocationHelper.stringArrayToClassArray(sig);
                logcat.debug("Got Classes of signature");
                logcat.debug("Getting method " + ((Invoke) obj).getFuncName() + " from class " + worker.getAdapter().getClass());
                Method method = worker.getAdapter().getClass().getMethod(((Invoke) obj).getFuncName(), classSignature);
                logcat.debug("Invoking " + method.getName());
                Object temp = method.invoke(worker.getAdapter(), ((Invoke) obj).getParams());
                logcat.debug("Invoked with result=" + temp);
                        // A null result is sent as the string "null", so the caller still gets
                        // exactly one object back for each successful Invoke.
                        if (temp != null) {
                            out.writeObject(temp);
                            out.flush();
                        } else {
                            out.writeObject(new String("null"));
                            out.flush();
                        }
                    } else if (obj instanceof String) {
                        logcat.debug("Hey! got a string: " + obj );
                        // A string matching none of the commands below gets no reply and is not
                        // logged as an error.
                        if (((String) obj).equals("start")) {
                            out.writeObject(worker.start());
                            out.flush();
                        } else if (((String) obj).equals("stop")) {
                            out.writeObject(worker.stopAdapter());
                            out.flush();
                        } else if (((String) obj).equals("reset outputs")) {
                            logcat.debug("ManagerAdapter.RESET_OUTPUTS");
                            out.writeObject(worker.resetOutputs());
                            out.flush();
                        } else if (((String) obj).equals("shutdown action")) {
                            logcat.debug("ManagerAdapter.SHUTDOWN_ACTION");
                            out.writeObject(worker.shutdownAction());
                            out.flush();
                            // Set after the reply is flushed, so the caller receives the shutdown
                            // result before the loop exits and the stop messages are sent.
                            cont = false;
                        } else if (((String) obj).equals("filesRead")) {
                            // --- Getting Number of Files Read ---
                            Class[] c = new Class[1];
                            c[0] = Class.forName("java.lang.Object");
                            // getDeclaredMethod finds only a getProperty(Object) declared on the
                            // adapter's own runtime class, not one it inherits; the command string
                            // itself is passed as the property key.
                            Method method = worker.getAdapter().getClass().getDeclaredMethod("getProperty", c);
                            Object temp = method.invoke(worker.getAdapter(), obj);
                            out.writeObject(temp);
                            out.flush();
                        } else if (((String) obj).equals("RDRsRead")) {
                            // --- Getting Number of RDR's Read ---
                            Class[] c = new Class[1];
                            c[0] = Class.forName("java.lang.Object");
                            Method method = worker.getAdapter().getClass().getDeclaredMethod("getProperty", c);
                            Object temp = method.invoke(worker.getAdapter(), obj);
                            out.writeObject(temp);
                            out.flush();
                        }
                    } else if (obj instanceof String[]) {
                        logcat.debug("Baah! got a string[] of length  " + ((String[]) obj).length);
                        // One AdapterAttribute pairing each name with its value is written per
                        // element, so a request of three names yields three replies in order, and
                        // an empty array yields none.
                        Class[] c = new Class[1];
                        c[0] = Class.forName("java.lang.Object");
                        String[] str = (String[]) obj;
                        for (int i = 0; i < str.length; i++) {
                            Method method = worker.getAdapter().getClass().getDeclaredMethod("getProperty", c);
                            Object temp = method.invoke(worker.getAdapter(), str[i]);
                            out.writeObject(new AdapterAttribute(str[i], temp));
                            out.flush();
                        }
                    } else if (obj instanceof AdapterAttribute) {
                        logcat.debug("Yowza! got an AdapterAttribute !!");
                        Class[] c = new Class[2];
                        c[0] = Class.forName("java.lang.Object");
                        c[1] = Class.forName("java.lang.Object");
                        Method method = worker.getAdapter().getClass().getDeclaredMethod("setProperty", c);
                        method.invoke(worker.getAdapter(), ((AdapterAttribute) obj).getName(), ((AdapterAttribute) obj).getValue());
                        // The reply echoes the name and value that were sent rather than reading
                        // the property back after setting it.
                        out.writeObject(new AdapterAttribute(((AdapterAttribute) obj).getName(), ((AdapterAttribute) obj).getValue()));
                        out.flush();
                    }
                    else if (obj instanceof Query) {
                    logcat.debug("Cahoots! got a Query !!");
                    // Only the "currentFile" query is handled, and its result must be an Integer
                    // or the cast throws; no reply is written for any Query.
                    if (((Query) obj).getQueryId().equals("currentFile"))
                        worker.getAdapter().setCurrentWrittenFile((Integer)((Query) obj).getResult() );
                }
                    else {
                            // Objects of any other type are logged but get no reply; a null read
                            // here would throw and be caught below.
                            logcat.error("Heavens! got a UFO !! It looks like this" +obj.toString());
            }
            } catch (Exception e) {
                logcat.error("run() - got exception", e);
            }
        }
        BaseAdapter.notification(5200, "Stopped adapter "
           + worker.getAdapter().getDisplayableName());
        UserLog.info("Stopped adapter "
         +  worker.getAdapter().getDisplayableName());
    }
    
    /**
     * Stops the adapter directly without clearing the loop flag, so the controller thread keeps
     * reading requests afterwards.
     */
    public void stopWorker() {
        worker.stopAdapter();
    }
    
}
