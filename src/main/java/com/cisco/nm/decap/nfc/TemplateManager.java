/*
 * Stores the NetFlow v9 and IPFIX templates learned from each exporter, so that later data records
 * can be read by their layout. Template flow sets go through updateDataTemplates or
 * updateOptionTemplates. These turn each template's fields into Template.Field arrays and store
 * the result in one of two maps keyed by TemplateLookupKey. Decoders then call getDataTemplate or
 * getOptionTemplate with a packet, its header and a template id to fetch the stored template. A
 * lookup finds nothing until the matching template set has been processed, and a later template
 * under the same key replaces the earlier one.
 */
package com.cisco.nm.decap.nfc;

import com.cisco.nm.decap.nfc.logging.NFCLogger;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * <code>TemplateManager</code>
 * <p>
 * 
 * Manages templates for template-based messages (e.g. Netflow version 9 and IPFIX).
 * 
 */
public class TemplateManager {
    private static TemplateManager instance_ = null;

    /**
     * Lazily builds the single shared manager on first call, checking again inside the class lock
     * so that two first callers racing each other create only one instance.
     */
    public static TemplateManager instance() {
        if (instance_ == null) {
            synchronized (TemplateManager.class) {
                if (instance_== null) {
                    instance_ = new TemplateManager();
                }
            }
        }
        return instance_;
    }

    /**
     * Data templates map to Template and option templates to OptionTemplate; because the maps are
     * separate, one exporter's id can hold one template of each kind.
     */
    private final Map dataTemplateMap = new HashMap();
    private final Map optionTemplateMap = new HashMap();
    /**
     * A single key, refilled on every lookup instead of allocating one per record; it is only
     * touched inside synchronized methods, since concurrent lookups would otherwise overwrite each
     * other's fields.
     */
    private final TemplateLookupKey lookupKey_ = new TemplateLookupKey();

    public static final String UNMAPPED_FIELD_NAME = "unconfigured";

    private final NFCLogger logger_ = (NFCLogger)NFCLogger.getLogger(getClass());
    /**
     * Read once at construction, so the debug level in effect at that moment decides whether
     * replaced templates are described in the log.
     */
    private final boolean isDebugEnabled_ = logger_.isDebugEnabled();

    /**
     * 
     * TemplateLookupKey
     * <p>
     * 
     * Identifies a template by its exporting source.
     * 
     */
    public static class TemplateLookupKey {
        /**
         * A key is made of five fields: the exporter's source id, the template id, the device
         * address, the local port the packet arrived on, and the protocol; all five take part in
         * equals and in the hash.
         */
        private int sourceId = 0;
        private int templateId = 0;
        private InetAddress host = null;
        private int port = 0;
        private int protocol = 0;

        /**
         * Kept only for toString; it plays no part in equals or in the hash.
         */
        private String protocolName = null;
        /**
         * Precomputed in initialize, so that hashCode is a plain field read during map lookups;
         * any change to the key fields has to go through initialize so the hash stays in step.
         */
        private int hash = 0;

        public TemplateLookupKey() { }

        public TemplateLookupKey(Interpreter.TemplateFlow flow) { initialize(flow); }
        public TemplateLookupKey(Interpreter.OptionTemplateFlow flow) { initialize(flow); }
        public TemplateLookupKey(Interpreter.DataFlowIterator iter) { initialize(iter); }

        public void initialize(Interpreter.TemplateFlow flow) {
            initialize(flow.flowSet().getPacket(),flow.flowSet().packetHeader(),flow.id());
        }

        public void initialize(Interpreter.OptionTemplateFlow flow) {
            initialize(flow.flowSet().getPacket(),flow.flowSet().packetHeader(),flow.id());
        }

        /**
         * For a data flow set, the set's own id is used as the template id, because NetFlow v9 and
         * IPFIX data sets name their template that way.
         */
        public void initialize(Interpreter.DataFlowIterator iter) {
            initialize(iter.flowSet().getPacket(),iter.flowSet().packetHeader(),iter.flowSet().id());
        }

        public void initialize(
            Packet packet,
            Interpreter.PacketHeader packetHeader,
            int tid)
        {
            // Every exporter whose header carries no source information gets source id 0, so such
            // exporters are told apart only by address, port and protocol.
            this.sourceId = packetHeader.hasSourceInfo() ? packetHeader.sourceInfo() : 0;
            this.templateId = tid;
            this.host= packet.getDeviceAddress();
            this.port = packet.getLocalPort();
            this.protocol= packet.getProtocol();

            this.protocolName = packet.getProtocolName();
            // Folds the fields with multiplier 31. For example, protocol 17, source id 0, port
            // 9995 and template 256 give 17, 527, 26332 and then 816548, and the final hash is
            // 816548 * 31 + host.hashCode(). The host must therefore be set by this point.
            this.hash = this.protocol;
            this.hash = hash * 31 + this.sourceId;
            this.hash = hash * 31 + this.port;
            this.hash = hash * 31 + this.templateId;
            this.hash = hash * 31 + this.host.hashCode();
        }

        public int hashCode() { return this.hash; }

        /**
         * Compares the same five fields that feed the hash, so keys that are equal here also hash
         * alike; the argument is cast directly, so it must be a TemplateLookupKey.
         */
        public boolean equals(Object o) {
            TemplateLookupKey it = (TemplateLookupKey)o;
            return
                this.templateId == it.templateId &&
                this.host.equals(it.host) &&
                this.sourceId == it.sourceId &&
                this.port == it.port && 
                this.protocol == it.protocol;
        }

        /**
         * Shows the source id in hex and the port followed by a slash and the protocol name, e.g.
         * sourceId=1f for source id 31.
         */
        public String toString() {
            return
                "host=" +
                host.getHostAddress() + 
                ", port=" +
                port + 
                "/" + 
                protocolName + 
                ", sourceId=" +
                Integer.toHexString(sourceId) + 
                ", templateId=" +
                templateId;
        }
    }

    /**
     * Private, so the only instance comes from instance().
     */
    private TemplateManager() { }

    /**
     * Stores each template from the iterator under its exporter key. A template arriving again
     * under the same key replaces the stored one. Synchronized, like the lookups, because decoder
     * threads update and read the maps at once.
     */
    public synchronized void updateDataTemplates(
        Interpreter.TemplateFlowIterator iter
    ) throws Interpreter.NDEFormatException
    {
        while (iter.hasNext()) {
            Interpreter.TemplateFlow flow = iter.next();
            TemplateLookupKey key = new TemplateLookupKey(flow);
            // Checked before the put below, so that the log can tell a first-seen template from a
            // replacement.
            boolean isTemplateNew = !dataTemplateMap.containsKey(key);

            // A withdraw message leaves any stored template in place; only the key is logged.
            if (flow.isTemplateWithdrawMessage()) {
                logger_.info("debug","template withdraw message for " + key.toString()
                    + " (withdraw action not implemented yet)");
                continue;
            }

            StringBuffer sbuf = null;

            // The description is built only when it will be logged: always for a new template, and
            // for a replacement only at debug level. Otherwise sbuf stays null and every per-field
            // append below is skipped.
            if (isTemplateNew || isDebugEnabled_) {
                sbuf = new StringBuffer();
                sbuf.append("id=");
                sbuf.append(flow.id());
                sbuf.append(", fields=");
                sbuf.append(flow.fieldCount());
                sbuf.append('\n');
            }

            // Fields are copied in template order into an array sized by the announced field
            // count; i is the slot for the next field.
            Template.Field[] fields = new Template.Field[flow.fieldCount()];
            int i = 0;
            Interpreter.TemplateFieldIterator fieldIter = flow.iterator();
            while (fieldIter.hasNext()) {
                Interpreter.TemplateField templateField = fieldIter.next();
                fields[i] = new Template.Field(templateField.type,templateField.offset,templateField.length,
                    templateField.isVarLength,templateField.enterpriseNum,templateField.hasEnterpriseNum);

                if (sbuf != null) {
                    sbuf.append("    field id=");
                    if (fields[i].hasEnterpriseNum) sbuf.append(fields[i].enterpriseNum + ":");
                    sbuf.append(fields[i].id);
                    sbuf.append(" (");

                    // Names are looked up in FieldInfoMap by id and enterprise number. A null
                    // result marks the field as unconfigured and logs its id as enterprise:id when
                    // it has an enterprise number, e.g. 9:1001 for enterprise 9 and id 1001, or as
                    // the bare id otherwise.
                    String fieldName = FieldInfoMap.instance().fieldIdToString(fields[i].id,fields[i].enterpriseNum);
                    if (fieldName == null) {
                        fieldName = UNMAPPED_FIELD_NAME;
                        String fieldId;
                        if (fields[i].hasEnterpriseNum) {
                            fieldId = "" + fields[i].enterpriseNum + ":" + fields[i].id;
                        } else {
                            fieldId = "" + fields[i].id;
                        }
                        // unknown field id logic is placed in same block in #updateOptionTemplates()
                        logger_.info("templatemanager.datatemplate.unknownfield",new Object[] {
                            key.toString(),"" + flow.id(),fieldId});
                    }

                    sbuf.append(fieldName);
                    sbuf.append("), offset=");
                    sbuf.append(fields[i].offset);
                    sbuf.append(", len=");
                    sbuf.append(fields[i].len);
                    sbuf.append('\n');
                }

                i++;
            }

            // The Template keeps the flow's id together with the copied fields and is stored under
            // the exporter key, replacing any earlier template with the same key.
            Template template = new Template(flow.id(),fields);
            dataTemplateMap.put(key,template);

            // sbuf is non-null in both branches here, because it was built whenever the template
            // is new or debug is enabled.
            if (isTemplateNew) {
                logger_.info("templatemanager.new.datatemplate",new Object[] {key.toString(),sbuf.toString()});
            } else if (isDebugEnabled_) { 
                logger_.debug("templatemanager.updated.datatemplate",new Object[] {key.toString(),sbuf.toString()});
            }
        }
    }

    public synchronized void updateOptionTemplates(
        Interpreter.OptionTemplateFlowIterator iter
    ) throws Interpreter.NDEFormatException
    {
        while (iter.hasNext()) {
            Interpreter.OptionTemplateFlow flow = iter.next();
            TemplateLookupKey key = new TemplateLookupKey(flow);
            boolean isTemplateNew = !optionTemplateMap.containsKey(key);

            if (flow.isTemplateWithdrawMessage()) {
                logger_.info("debug","option template withdraw message for " + key.toString()
                    + " (withdraw action not implemented yet)");
                continue;
            }

            StringBuffer sbuf = null;

            if (isTemplateNew || isDebugEnabled_) {
                sbuf = new StringBuffer();
                sbuf.append("id=");
                sbuf.append(flow.id());
                sbuf.append(", scopes=");
                sbuf.append(flow.scopeFieldCount());
                sbuf.append(", options=");
                sbuf.append(flow.optionFieldCount());
                sbuf.append('\n');
            }

            // Scope fields and option fields come from two separate iterators and go into arrays
            // sized by the scope and option counts; i is reset to 0 between the two loops.
            Template.Field[] scopes = new Template.Field[flow.scopeFieldCount()];
            int i = 0;
            Interpreter.OptionTemplateFieldIterator fieldIter = flow.scopeIterator();
            while (fieldIter.hasNext()) {
                Interpreter.TemplateField scope = fieldIter.next();
                scopes[i] = new Template.Field(scope.type,scope.offset,scope.length,
                    scope.isVarLength,scope.enterpriseNum,scope.hasEnterpriseNum);

                if (sbuf != null) {
                    sbuf.append("    scope id=");
                    if (scopes[i].hasEnterpriseNum) sbuf.append(scopes[i].enterpriseNum + ":");
                    sbuf.append(scopes[i].id);
                    sbuf.append(" (");

                    String scopeName = FieldInfoMap.instance().fieldIdToString(scopes[i].id,scopes[i].enterpriseNum);
                    // An unknown scope is logged with its bare id only.
                    if (scopeName == null) {
                        scopeName = UNMAPPED_FIELD_NAME;
                        logger_.info("templatemanager.optiontemplate.unknownscope",new Object[] {
                            key.toString(),"" + flow.id(),"" + scopes[i].id});
                    }

                    sbuf.append(scopeName);
                    sbuf.append("), offset=");
                    sbuf.append(scopes[i].offset);
                    sbuf.append(", len=");
                    sbuf.append(scopes[i].len);
                    sbuf.append('\n');
                }

                i++;
            }

            Template.Field[] options = new Template.Field[flow.optionFieldCount()];
            i = 0;
            fieldIter = flow.dataIterator();
            while (fieldIter.hasNext()) {
                Interpreter.TemplateField option = fieldIter.next();
                options[i] = new Template.Field(option.type,option.offset,option.length,
                    option.isVarLength,option.enterpriseNum,option.hasEnterpriseNum);

                if (sbuf != null) {
                    sbuf.append("    option id=");
                    if (options[i].hasEnterpriseNum) sbuf.append(options[i].enterpriseNum + ":");
                    sbuf.append(options[i].id);
                    sbuf.append(" (");

                    String optionName = FieldInfoMap.instance().fieldIdToString(options[i].id,options[i].enterpriseNum);
                    if (optionName == null) {
                        optionName = UNMAPPED_FIELD_NAME;
                        String optionId;
                        if (options[i].hasEnterpriseNum) {
                            optionId = "" + options[i].enterpriseNum + ":" + options[i].id;
                        } else {
                            optionId = "" + options[i].id;
                        }
                        // unknown field id logic is placed in same block in #updateDataTemplates()
                        logger_.info("templatemanager.optiontemplate.unknownfield",new Object[] {
                            key.toString(),"" + flow.id(),optionId});
                    }

                    sbuf.append(optionName);
                    sbuf.append("), offset=");
                    sbuf.append(options[i].offset);
                    sbuf.append(", len=");
                    sbuf.append(options[i].len);
                    sbuf.append('\n');
                }

                i++;
            }

            // Both halves carry the flow's id; the OptionTemplate pairs the scope layout with the
            // option layout and replaces any earlier option template under the same key.
            Template scopeTemplate = new Template(flow.id(),scopes);
            Template dataTemplate = new Template(flow.id(),options);
            OptionTemplate template = new OptionTemplate(scopeTemplate,dataTemplate);
            optionTemplateMap.put(key,template);

            if (isTemplateNew) {
                logger_.info("templatemanager.new.optiontemplate",new Object[] {key.toString(),sbuf.toString()});
            } else if (isDebugEnabled_) { 
                logger_.debug("templatemanager.updated.optiontemplate",new Object[] {key.toString(),sbuf.toString()});
            }
        }
    }

    public synchronized Template getDataTemplate(
        Packet packet,
        Interpreter.PacketHeader packetHeader,
        int id
    )
    {
        // Refills the shared key from the packet instead of allocating a new one, which is why
        // this method is synchronized. Returns null when this exporter has not yet sent a data
        // template with this id.
        lookupKey_.initialize(packet,packetHeader,id);
        Template template = (Template)dataTemplateMap.get(lookupKey_);
        return template;
    }

    public synchronized OptionTemplate getOptionTemplate(
        Packet packet,
        Interpreter.PacketHeader packetHeader,
        int id
    )
    {
        // Same lookup as getDataTemplate, but in the option template map; returns null until a
        // matching option template has been processed.
        lookupKey_.initialize(packet,packetHeader,id);
        OptionTemplate template = (OptionTemplate)optionTemplateMap.get(lookupKey_);
        return template;
    }
}
