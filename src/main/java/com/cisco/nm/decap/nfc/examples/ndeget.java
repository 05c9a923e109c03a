package com.cisco.nm.decap.nfc.examples;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.InterpreterFactory;
import com.cisco.nm.decap.nfc.NDETransportProtocols;
import com.cisco.nm.decap.nfc.OptionDataListeners;
import com.cisco.nm.decap.nfc.Packet;
import com.cisco.nm.decap.nfc.Template;
import com.cisco.nm.decap.nfc.TemplateManager;
import com.cisco.nm.decap.nfc.config.Configuration;
import com.cisco.nm.decap.nfc.util.HexString;
import com.cisco.nm.decap.nfc.util.MacAddress;
import com.cisco.nm.decap.nfc.util.Utils;

import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An example application that receives export packets on a UDP port, decodes them and prints
 * every flowset. It is the base of the aggregate and filter examples.
 */
public class ndeget
{
  /** Port number to listen on. */
  protected int port = -1;

  /** Max packet length allocated. */
  protected int maxPacketLen = 2000;

  /** Print each packet's bytes before its flowsets. */
  protected boolean showPacketData = false;

  /** Interpreter factory; subclasses may configure it in their constructor. */
  protected final InterpreterFactory interpreterFactory;

  /** Datagram channel, blocking. */
  private final DatagramChannel dc;

  /**
   * Main function.
   * @param args command line arguments
   */
  public static void main(final String[] args)
  {
    try
    {
      ndeget instance = new ndeget(args);
      instance.processPackets();
    }
    catch(Exception ex)
    {
      System.err.println("error: " + ex);
    }
  }

  /**
   * Print usage info and exit.
   */
  protected void usageAndExit()
  {
    System.out.println("usage: java "
      + getClass().getName()
      + " -port port [-maxpacketlen len] [-rcvbuf size] [-showdata]");
    System.exit(1);
  }

  /**
   * Constructor. Options it does not know are left for subclasses.
   * @param args command line arguments
   * @throws Exception
   */
  public ndeget(final String[] args) throws Exception
  {
    // -1 leaves the socket's default receive buffer size in place.
    int rcvBuf = -1;
    try
    {
      for(int i = 0; i < args.length; i++)
      {
        if(args[i].equals("-port"))
          port = Integer.parseInt(args[++i]);
        else if(args[i].equals("-maxpacketlen"))
          maxPacketLen = Integer.parseInt(args[++i]);
        else if(args[i].equals("-rcvbuf"))
          rcvBuf = Integer.parseInt(args[++i]);
        else if(args[i].equals("-showdata"))
          showPacketData = true;
      }
    }
    catch(ArrayIndexOutOfBoundsException ex)
    {
      usageAndExit();
    }
    catch(NumberFormatException ex)
    {
      usageAndExit();
    }
    if(port <= 0 || maxPacketLen <= 0)
      usageAndExit();

    BasicConfigurator.configure();
    Logger.getRootLogger().setLevel(Level.INFO);
    Configuration.getInstance();
    interpreterFactory = InterpreterFactory.newInterpreterFactory();

    dc = DatagramChannel.open();
    if(rcvBuf > 0)
      dc.socket().setReceiveBufferSize(rcvBuf);
    dc.socket().bind(new InetSocketAddress(port));
  }

  /**
   * Receives and decodes packets one at a time until an exception ends the loop.
   * @throws Exception
   */
  public void processPackets() throws Exception
  {
    final String protocolName = "udp";
    final int protocol = NDETransportProtocols.instance().nameToIndex(protocolName);
    final Packet packet = new Packet(maxPacketLen);
    System.out.println("Listening for packets on port " + port + "...\n");
    while(true)
    {
      packet.clear();
      final ByteBuffer buffer = packet.getBuffer();
      // A datagram longer than the buffer is truncated.
      InetSocketAddress addr = (InetSocketAddress)dc.receive(buffer);
      // Empty datagrams are skipped.
      if(buffer.position() == 0)
        continue;
      buffer.flip();
      packet.setTimestamp(System.currentTimeMillis());
      packet.setDeviceAddrAndLocalPort(addr.getAddress(), dc.socket().getLocalPort());
      packet.setProtocol(protocol);
      packet.setProtocolName(protocolName);
      decode(packet, System.out, showPacketData);
    }
  }

  /**
   * Prints the packet's flowsets: data sets through processDataFlowSet, while template sets go to
   * the TemplateManager and option data to the OptionDataListeners.
   */
  protected void decode(final Packet packet, final PrintStream out, final boolean showPacketData)
  {
    out.println("[packet from " + packet.getDeviceAddress().getHostAddress()
      + ", length=" + packet.getBuffer().limit() + "]");
    if(showPacketData)
      Utils.printHex(out, packet.getBuffer());
    try
    {
      Interpreter interp = interpreterFactory.getInterpreter(packet);
      Interpreter.FlowSetIterator iter = interp.flowSetIterator();
      while(iter.hasNext())
      {
        Interpreter.FlowSet flowSet = iter.next();
        switch(flowSet.type())
        {
          case 0: // data
            processDataFlowSet(out, flowSet);
            break;
          case 1: // template
            out.println("[template set,id=" + flowSet.id() + "]");
            TemplateManager.instance().updateDataTemplates(flowSet.templateFlowIterator());
            break;
          case 2: // option template
            out.println("[option template set,id=" + flowSet.id() + "]");
            TemplateManager.instance().updateOptionTemplates(flowSet.optionTemplateFlowIterator());
            break;
          case 3: // option data
            out.println("[option data set,id=" + flowSet.id() + "]");
            OptionDataListeners.instance().onOptionData(packet, flowSet.optionDataFlowIterator());
            break;
          default:
            out.println("[unrecognized set,id=" + flowSet.id() + "]");
            break;
        }
      }
    }
    catch(Interpreter.NDEFormatException ex)
    {
      out.println("error: " + ex);
    }
    catch(Interpreter.FieldNotFoundException ex)
    {
      out.println("error: " + ex);
    }
  }

  /**
   * Prints a header line naming the template's fields, then one line per data flow.
   */
  protected void processDataFlowSet(final PrintStream out, final Interpreter.FlowSet flowSet)
    throws Interpreter.FieldNotFoundException, Interpreter.NDEFormatException
  {
    StringBuilder buf = new StringBuilder();
    buf.append("[data set");
    if(flowSet.id() >= 0)
      buf.append(",id=" + flowSet.id());
    buf.append("] ");
    Interpreter.DataFlowIterator flowIter = flowSet.dataFlowIterator();
    if(flowIter.getTemplate() == null)
    {
      buf.append("(no template for this flowset yet)");
      out.println(buf);
      return;
    }
    Template.Field[] fields = flowIter.getTemplate().getFields();
    FieldInfo[] fieldInfo = new FieldInfo[fields.length];
    for(int i = 0; i < fields.length; i++)
    {
      fieldInfo[i] = FieldInfoMap.instance().get(fields[i].id, fields[i].enterpriseNum);
      if(i > 0)
        buf.append("|");
      if(fieldInfo[i] != null)
        buf.append(fieldInfo[i].getName());
      else
        buf.append("unconfigured(" + qualifiedFieldId(fields[i]) + ")");
    }
    out.println(buf);
    while(flowIter.hasNext())
    {
      Interpreter.DataFlow flow = flowIter.next();
      buf = new StringBuilder("[data] ");
      for(int i = 0; i < fields.length; i++)
      {
        if(i > 0)
          buf.append("|");
        int id = fields[i].id;
        int en = fields[i].enterpriseNum;
        if(fieldInfo[i] == null)
        {
          buf.append("unconfigured=" + new HexString(flow.getByteArrayValue(id, en, true)).toString());
          continue;
        }
        // Type codes: 1 long, 2 address, 3 UTF-8 string, 4 hex bytes, 5 float, 6 MAC address.
        switch(fieldInfo[i].getType())
        {
          case 1: buf.append(flow.getLongValue(id, en)); break;
          case 2: buf.append(flow.getAddrValue(id, en).toString()); break;
          case 3: buf.append(flow.getUTF8StringValue(id, en, false, false)); break;
          case 4: buf.append(new HexString(flow.getByteArrayValue(id, en, true)).toString()); break;
          case 5: buf.append(flow.getFloatValue(id, en, true, new Interpreter.ResultHolder())); break;
          case 6: buf.append(MacAddress.toString(flow.getByteArrayValue(id, en, true))); break;
          default:
            buf.append("unrecognized-data-type=" + new HexString(flow.getByteArrayValue(id, en, true)).toString());
        }
      }
      out.println(buf.toString());
    }
  }

  /**
   * Returns the field id, prefixed by "enterprise-number." when the field has one.
   */
  protected static String qualifiedFieldId(final Template.Field field)
  {
    return field.hasEnterpriseNum ? field.enterpriseNum + "." + field.id : String.valueOf(field.id);
  }
}
