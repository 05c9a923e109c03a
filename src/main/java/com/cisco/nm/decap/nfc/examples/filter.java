/*
 * Prints each data flowset as a header line of template field names, then one pipe-separated line
 * per data flow, but only for flows that pass the fixed filter tree in filterTop. The constructor
 * and processPackets come from ndeget, and this class overrides only processDataFlowSet. The
 * filter is built once per instance and evaluated against every data flow.
 */
package com.cisco.nm.decap.nfc.examples;

import com.cisco.nm.decap.nfc.FieldInfo;
import com.cisco.nm.decap.nfc.FieldInfoMap;
import com.cisco.nm.decap.nfc.Interpreter;
import com.cisco.nm.decap.nfc.Template;
import com.cisco.nm.decap.nfc.filter.BuilderFilterCondition;
import com.cisco.nm.decap.nfc.filter.FilterCondition;
import com.cisco.nm.decap.nfc.filter.FilterExpression;
import com.cisco.nm.decap.nfc.util.HexString;
import com.cisco.nm.decap.nfc.util.MacAddress;

import java.io.PrintStream;

/**
 * Example of filtering program output based on filter conditions.
 */
public class filter extends ndeget
{
  /**
   * A flow passes if any of the four OR branches holds, and the nested AND branch needs both its
   * address and its type-of-service match. For example, a flow whose destination port is 4 passes
   * whatever its other fields hold.
   */
  private final FilterCondition filterTop =
    new FilterExpression("OR", new FilterCondition [] {
        new BuilderFilterCondition("srcaddr-key", "EQUALS", "0.0.0.3"), // equal
        new BuilderFilterCondition("dstport-key", "EQUALS", "4"),

        new FilterExpression("AND",
          new FilterCondition [] {
          new BuilderFilterCondition("dstaddr-key", "EQUALS", "0.0.0.5"),
          new BuilderFilterCondition("tos-key", "EQUALS", "1")}
        ),
        new BuilderFilterCondition("srcport-key", "GREATER_OR_EQUAL",
          new String [][] {
            {"10", "12"}, // range
            {"20", "22"}, // range
          }
        ),
    });

  /**
   * Main function.
   * @param args command line arguments
   */
  public static void main(final String[] args)
  {
    try
    {
      filter instance = new filter(args);
      instance.processPackets();
    }
    catch(Exception ex)
    {
      System.err.println("error: " + ex);
    }
  }

  /**
   * Constructor.
   * @param args command line arguments
   * @throws Exception
   */
  public filter(final String[] args) throws Exception
  {
    super(args);
  }

  @Override
  protected void processDataFlowSet(final PrintStream out, final Interpreter.FlowSet flowSet)
    throws Interpreter.FieldNotFoundException, Interpreter.NDEFormatException
  {
    StringBuilder buf = new StringBuilder();
    buf.append("[data set");
    // The id is appended only when it is zero or more; a negative id leaves the header as just
    // "[data set] ".
    if(flowSet.id() >= 0)
      buf.append(",id=" + flowSet.id());
    buf.append("] ");
    Interpreter.DataFlowIterator flowIter = flowSet.dataFlowIterator();
    // have we got a template from the template flowset yet?
    if(flowIter.getTemplate() == null)
    {
      // Without a template the flow bytes cannot be split into fields, so only this note is
      // printed and no flows are read.
      buf.append("(no template for this flowset yet)");
      out.println(buf);
    }
    else
    {
      Template.Field[] fields = flowIter.getTemplate().getFields();
      FieldInfo[] fieldInfo = new FieldInfo[fields.length];
      // Field info is looked up once per flowset and reused for every flow; a null entry marks an
      // id and enterprise pair that the map does not hold.
      for(int i = 0; i < fields.length; i++)
        fieldInfo[i] = FieldInfoMap.instance().get(fields[i].id, fields[i].enterpriseNum);
      for(int i = 0; i < fields.length; i++)
      {
        if(i > 0)
          buf.append("|");
        if(fieldInfo[i] != null)
          buf.append(fieldInfo[i].getName());
        else
          buf.append("unconfigured(" + qualifiedFieldId(fields[i]) + ")");
      }
      // The header is printed before filtering, so it appears even when no flow in the set passes.
      out.println(buf);
      // dump the data flows that pass the filter
      while(flowIter.hasNext())
      {
        Interpreter.DataFlow flow = flowIter.next();

        // Flows that fail the filter produce no output line at all.
        if(!filterTop.evaluate(flow))
          continue;

        buf = new StringBuilder("[data] ");
        for(int i = 0; i < fields.length; i++)
        {
          if(i > 0)
            buf.append("|");
          if(fieldInfo[i] != null)
          {
            // The type code picks the typed accessor used to format the value; fields without info
            // fall back to a hex dump of their raw bytes.
            switch(fieldInfo[i].getType())
            {
              case 1:
                buf.append(flow.getLongValue(fields[i].id, fields[i].enterpriseNum));
                break;
              case 2:
                buf.append(flow.getAddrValue(fields[i].id, fields[i].enterpriseNum).toString());
                break;
              case 3:
                buf.append(flow.getUTF8StringValue(fields[i].id, fields[i].enterpriseNum, false, false));
                break;
              case 4:
              {
                byte[] ianaipfix = flow.getByteArrayValue(fields[i].id, fields[i].enterpriseNum, true);
                buf.append(new HexString(ianaipfix).toString());
              }
              break;
              case 5:
                buf.append(flow.getFloatValue(fields[i].id, fields[i].enterpriseNum, true, new Interpreter.ResultHolder()));
                break;
              case 6:
                buf.append(MacAddress.toString(flow.getByteArrayValue(fields[i].id, fields[i].enterpriseNum, true)).toString());
                break;
              default:
                // Type codes outside 1 to 6 are still shown, as hex of the raw bytes, so the
                // columns stay aligned with the header.
                buf.append("unrecognized-data-type=" + new HexString(flow.getByteArrayValue(fields[i].id, fields[i].enterpriseNum, true)).toString());
            }
          }
          else
            buf.append("unconfigured=" + new HexString(flow.getByteArrayValue(fields[i].id, fields[i].enterpriseNum, true)).toString());
        }
        out.println(buf.toString());
      }
    }
  }
}
