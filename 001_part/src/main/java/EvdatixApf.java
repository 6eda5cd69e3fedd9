/*
 * Collects the -A options passed to the compiler, turns them into emitters and settings, then
 * builds an in-memory model of every type in the compilation that is not a version declaration and
 * hands that model to the emitters. getProcessorFor parses the options and returns a composite
 * processor whose first member, the inner EvdatixAp, does the work in process(). It finds the
 * version annotations, creates one model object per type, links containers and base types, assigns
 * versions, and walks members with visitors. It then checks link and subprivilege rules, drops
 * what the target version cannot see, sorts the top-level objects by dependency and calls each
 * emitter. The static _evdatixAp and _packageMap and the public getters let emitters and helper
 * factories reach the model, the version data and the namespace mapping.
 */
import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.AnnotationProcessors;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.MirroredTypeException;
import com.sun.mirror.type.MirroredTypesException;
import com.sun.mirror.type.PrimitiveType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.type.VoidType;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.DeclarationVisitors;
import com.sun.mirror.util.SimpleDeclarationVisitor;
import com.sun.mirror.util.SimpleTypeVisitor;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import evdatix.Any;
import evdatix.Binary;
import evdatix.DataObject;
import evdatix.DateTime;
import evdatix.DynamicArray;
import evdatix.DynamicData;
import evdatix.DynamicProperty;
import evdatix.ManagedObject;
import evdatix.MethodName;
import evdatix.PropertyPath;
import evdatix.TypeName;
import evdatix.URI;
import evdatix.compatible;
import evdatix.constants;
import evdatix.data;
import evdatix.displayName;
import evdatix.internal;
import evdatix.link;
import evdatix.linkable;
import evdatix.list;
import evdatix.localizable;
import evdatix.managed;
import evdatix.map;
import evdatix.optional;
import evdatix.privilege;
import evdatix.query.version.version1;
import evdatix.readonly;
import evdatix.secret;
import evdatix.service;
import evdatix.set;
import evdatix.subprivilege;
import evdatix.subprivileges;
import evdatix.task;
import evdatix.version.version0;
import evdatix.versionId;
import evdatix.versionedSupertype;
import evdatix.versionedSupertypes;
import evdatix.wsdlName;

/**
 * Annotation processor factory for the evdatix compiler step. It turns -A options into a set of
 * emitters, builds a EvdatixType.Object model of every evdatix type in the compilation, checks
 * version, privilege and link rules, and passes the dependency-sorted top-level objects to every
 * emitter.
 */
public class EvdatixApf implements AnnotationProcessorFactory {
    /**
     * Set near the end of every getProcessorInt call, so the processor built last is the one that
     * the public getObject(TypeDeclaration) delegates to. It is null until the first call, and
     * getObject throws until then.
     */
    private static EvdatixAp _evdatixAp = null;
    /**
     * Filled from -Aemit values and then replaced by canonical paths. When it is non-empty, only
     * top-level types whose source file is in it are emitted, and _noEmitFileSet must then be
     * empty.
     */
    private Set<String> _emitFileSet;
    /**
     * Filled from -Anoemit values and canonicalised the same way. Top-level types from these files
     * are left out, but only when _emitFileSet is empty.
     */
    private Set<String> _noEmitFileSet;
    private String _taskTypeName;
    private boolean _twoOperationsForTaskMethod = false;
    /**
     * Rebuilt empty at the start of each getProcessorInt call and filled from
     * -Apackage-<segment>=<replacement>. Because it starts out null, namespace() can run only
     * after getProcessorFor has run at least once.
     */
    private static Map<String, String> _packageMap;

    /**
     * These three are static and created lazily, so one helper factory serves every EvdatixApf
     * instance in the same JVM. Once created, a helper is never rebuilt, even when a later call
     * passes different options.
     */
    private static WSDLApf _wsdlApf = null;
    private static WSDLApf2 _wsdlApf2 = null;
    private static XMLApf _xmlApf = null;

    /**
     * The -Aver-target annotation class. getProcessorInt requires it, and a second -Aver-target
     * while it is set throws. processInt also checks that it names a version found in the
     * compilation.
     */
    private Class<? extends Annotation> _targetVersion;
    /**
     * Created by the EvdatixAp constructor and shared with every emitter through setVersionInfo.
     * It holds the known versions, their parents, their names and the target version.
     */
    private VersionUtil _versionUtil = null;
    /**
     * Created with _versionUtil in the EvdatixAp constructor. Every emitter receives it through
     * setServiceUtil, and processInt initialises it once all versions are computed.
     */
    private ServiceUtil _serviceUtil = null;

    /**
     * Created in the EvdatixAp constructor, which runs before option parsing. The -Aver-prefix- and
     * -Aver-is-default options write into these collections, so that constructor call must stay
     * ahead of the option loop.
     */
    Map<String, Class<? extends Annotation>> _prefixDefaultVersionMap;
    /**
     * Versions named by -Aver-is-default. processInt marks each one as default and refuses two
     * defaults that share a non-null wsdlName.
     */
    private Set<Class<? extends Annotation>> _defaultVersionSet;


    /**
     * @see AnnotationProcessorFactory#supportedAnnotationTypes()
     */
    private final static Collection<String> supportedAnnotations;
    /**
     * "*" claims every annotation type, so this factory is offered all declarations, including
     * ones with no evdatix annotation.
     */
    static
    {
        supportedAnnotations = Collections.unmodifiableCollection
            (Arrays.asList("*"));
    }
    /**
     * Returns the shared unmodifiable collection, so apt cannot change what later calls report.
     */
    public Collection<String> supportedAnnotationTypes() {
        return supportedAnnotations;
    }

    /**
     * @see AnnotationProcessorFactory#supportedOptions()
     */
    private final static Collection<String> supportedOptions;
    static
    {
        // These are the option names reported to apt through supportedOptions(). The option loop
        // in getProcessorInt matches option text itself, against the prefixes it tests.
        supportedOptions = Collections.unmodifiableCollection
            (Arrays.asList("-Ahpp-dir", "-Acpp", "-Aprivhpp", "-Acs"));
    }
    /**
     * Returns the shared unmodifiable collection built in the static block above.
     */
    public Collection<String> supportedOptions() {
        return supportedOptions;
    }

    /**
     * @see AnnotationProcessorFactory#getProcessorFor
     */
    public AnnotationProcessor getProcessorFor
        (Set<AnnotationTypeDeclaration> atds,
         AnnotationProcessorEnvironment env)
    {
        // Any RuntimeException from setup is printed through the environment's Messager, so it
        // shows as a compiler diagnostic, and is then rethrown so processing stops.
        try {
            return getProcessorInt(atds, env);
        } catch (RuntimeException ex) {
            env.getMessager().printError(ex.getMessage());
            throw ex;
        }
    }

    /**
     * Builds the composite processor. The EvdatixAp always comes first. An XML processor is added
     * while options are parsed, and a WSDL processor is added last. At most one WSDL processor is
     * added; the sharing variant wins when both were requested.
     */
    private AnnotationProcessor getProcessorInt
    (Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env) {
        // Base directory from -Adir for relative -Aemit and -Anoemit paths. It is applied only
        // after the whole option loop, so -Adir may come before or after those options. Null means
        // paths are taken relative to the working directory.
        String emitDir = null;
        _emitFileSet = new HashSet<String>();
        _noEmitFileSet = new HashSet<String>();
        _packageMap = new HashMap<String, String>();
        // Processor order: EvdatixAp first, then the XML processor if this call created one, then
        // at most one WSDL processor, which is appended after the loop.
        ArrayList<AnnotationProcessor> apList =
            new ArrayList<AnnotationProcessor>(2);
        // Constructing EvdatixAp also creates _versionUtil, _serviceUtil, _defaultVersionSet and
        // _prefixDefaultVersionMap. The option handling below depends on all of them existing.
        EvdatixAp ap = new EvdatixAp(env);
        apList.add(ap);
        Filer filer = env.getFiler();
        Map<String, String> options = env.getOptions();
        // Each emitter local stays null unless its option is seen. After the loop only the
        // non-null ones receive version info and options, and the emitter order in ap follows the
        // order in which the option keys are iterated.
        CppInterfaceEmitter hppEmitter = null;
        CppImplementationEmitter cppEmitter = null;
        CppPrivilegeEmitter cppPrivEmitter = null;
        LdapPrivilegeEmitter ldapPrivEmitter = null;
        CsStubEmitter csStubEmitter = null;
        CsPrivilegeEmitter csPrivEmitter = null;
        CsMetaTypeEmitter csMetaTypeEmitter = null;
        PythonStubEmitter pyStubEmitter = null;
        PythonStubEmitter pyPublicStubEmitter = null;
        JavaScriptStubEmitter jsStubEmitter = null;
        DotEmitter dotEmitter = null;
        GObjectInterfaceEmitter hhEmitter = null;
        GObjectImplementationEmitter cEmitter = null;
        GObjectPrivilegeEmitter cPrivEmitter = null;
        JtoolkitStubEmitter javaStubEmitter = null;
        ViJavaStubEmitter vijavaStubEmitter = null;
        JavaServerEmitter javaSvrStubEmitter = null;
        XMLTypeInfoEmitter xmlTypeInfoEmitter = null;
        // One option map per emitter family. The key is the option name with its family prefix
        // removed; for example "-Acpp-x=1" puts "x" mapped to "1" into cppOptions. The maps are
        // handed to the emitters after the loop, so the position of an option on the command line
        // does not matter.
        Map<String, String> cppOptions
            = new HashMap<String, String>();
        Map<String, String> cppPrivOptions
            = new HashMap<String, String>();
        Map<String, String> ldapPrivOptions
            = new HashMap<String, String>();
        Map<String, String> csOptions
            = new HashMap<String, String>();
        Map<String, String> dotOptions
            = new HashMap<String, String>();
        Map<String, String> cOptions
            = new HashMap<String, String>();
        Map<String, String> cPrivOptions
            = new HashMap<String, String>();
        Map<String, String> javaOptions
            = new HashMap<String, String>();

        // The code expects each key to carry the whole "-Aname=value" text. A key with no '='
        // splits into one element and is ignored entirely, including unknown "-A" names without a
        // value.
        for (String k : options.keySet()) {
            try {
                // The limit of 2 keeps any later '=' inside the value; for example "-Adir=a=b"
                // gives the name "-Adir" and the value "a=b".
                String[] pair = k.split("=", 2);
                if (pair.length == 2) {
                    // Exact names are tested before the prefixes they share. "-Acpp-dir" comes
                    // before "-Acpp-", "-Aprivhpp" before "-Aprivhpp-", "-Acs-priv-consts" before
                    // "-Acs-", "-Awsdl-sharing" before "-Awsdl", and the java names before
                    // "-Ajava-". Reordering these branches would turn those options into map
                    // entries.
                    if (pair[0].equals("-Aemit")) {
                        _emitFileSet.add(pair[1]);
                    } else if (pair[0].equals("-Anoemit")) {
                        _noEmitFileSet.add(pair[1]);
                    } else if (pair[0].equals("-Adir")) {
                        emitDir = pair[1];
                    } else if (pair[0].equals("-Ahpp-dir")) {
                        hppEmitter = new CppInterfaceEmitter(filer, pair[1]);
                        ap.addEmitter(hppEmitter);
                    } else if (pair[0].equals("-Acpp")) {
                        // -Acpp and -Acpp-dir differ only in the third constructor argument. Both
                        // assign cppEmitter, so if both are given each emitter is added to ap, but
                        // the later one is what the cpp settings after the loop are applied to.
                        cppEmitter = new CppImplementationEmitter
                            (filer, pair[1], false);
                        ap.addEmitter(cppEmitter);
                    } else if (pair[0].equals("-Acpp-dir")) {
                        cppEmitter = new CppImplementationEmitter
                            (filer, pair[1], true);
                        ap.addEmitter(cppEmitter);
                    } else if (pair[0].startsWith("-Acpp-")) {
                        // replaceFirst takes a regular expression, but the prefix holds only
                        // literal characters, so it just cuts the leading text; "-Acpp-x" becomes
                        // "x". The same holds for the other family prefixes below.
                        String key = pair[0].replaceFirst("-Acpp-", "");
                        String value = pair[1];
                        cppOptions.put(key, value);
                    } else if (pair[0].equals("-Aprivhpp")) {
                        cppPrivEmitter = new CppPrivilegeEmitter(filer, pair[1]);
                        ap.addEmitter(cppPrivEmitter);
                    } else if (pair[0].startsWith("-Aprivhpp-") ) {
                        String key = pair[0].replaceFirst("-Aprivhpp-", "");
                        String value = pair[1];
                        cppPrivOptions.put(key, value);
                    } else if (pair[0].equals("-Aprivldif")) {
                        ldapPrivEmitter =
                            new LdapPrivilegeEmitter(filer, pair[1]);
                        ap.addEmitter(ldapPrivEmitter);
                    } else if (pair[0].startsWith("-Aprivldif-") ) {
                        String key = pair[0].replaceFirst("-Aprivldif-", "");
                        String value = pair[1];
                        ldapPrivOptions.put(key, value);
                    } else if (pair[0].equals("-Aver-target")) {
                        // The target version may be given only once per factory instance, and
                        // nothing in this method clears it.
                        if (_targetVersion != null) {
                            throw new RuntimeException("Target version " +
                                "specified again when version " + _targetVersion +
                                " is already specified.");
                        }
                        try {
                            // Class.forName loads the annotation from the processor's class path,
                            // and asSubclass throws ClassCastException when the class is not an
                            // annotation type. Both failures end up as the wrapped
                            // RuntimeException below.
                            _targetVersion =
                                Class.forName(pair[1]).asSubclass(Annotation.class);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            throw new RuntimeException("Error while loading class: " + pair[1], ex);
                        }
                        // The target class name is also copied into cppOptions under "ver-target",
                        // whether or not a C++ emitter was requested.
                        cppOptions.put("ver-target", pair[1]);
                    } else if (pair[0].startsWith("-Aver-prefix-")) {
                        // For example "-Aver-prefix-com.x=p.version$v2" maps the prefix "com.x" to
                        // that annotation class. A repeated prefix overwrites the earlier class,
                        // and getDefaultVersion consults these entries after its built-in rules.
                        String prefix = pair[0].replaceFirst("-Aver-prefix-", "");
                        try {
                            Class<? extends Annotation> version =
                                Class.forName(pair[1]).asSubclass(Annotation.class);
                            _prefixDefaultVersionMap.put(prefix, version);
                        } catch (Exception ex) {
                            throw new RuntimeException("Error loading version " + pair[1]);
                        }
                    } else if (pair[0].equals("-Aver-is-default")) {
                        try {
                            // The class must load and be an annotation. Whether it is a known
                            // version is not checked here; _defaultVersionSet is only consulted
                            // for versions found in the compilation.
                            _defaultVersionSet.add
                                (Class.forName(pair[1]).asSubclass(Annotation.class));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            throw new RuntimeException("Error while loading class: " + pair[1]);
                        }
                    } else if (pair[0].equals("-Acs")) {
                        // -Acs adds two emitters that share the same value, and both, together
                        // with the -Acs-priv-consts emitter, receive csOptions after the loop.
                        csStubEmitter = new CsStubEmitter(filer, env, pair[1]);
                        ap.addEmitter(csStubEmitter);
                        // Setup CS typemetadata emitter as well
                        csMetaTypeEmitter = new CsMetaTypeEmitter
                            (filer, pair[1]);
                        ap.addEmitter(csMetaTypeEmitter);
                    } else if (pair[0].equals("-Acs-priv-consts")) {
                        csPrivEmitter = new CsPrivilegeEmitter(filer, pair[1]);
                        ap.addEmitter(csPrivEmitter);
                    } else if (pair[0].startsWith("-Acs-")) {
                        String key = pair[0].replaceFirst("-Acs-", "");
                        String value = pair[1];
                        csOptions.put(key, value);
                    } else if (pair[0].startsWith("-Adot-")) {
                        String key = pair[0].replaceFirst("-Adot-", "");
                        String value = pair[1];
                        dotOptions.put(key, value);
                    } else if (pair[0].equals("-Apy")) {
                        // -Apy and -Apypublic build the same emitter class. They differ only in
                        // the hide flag set after the loop, false for -Apy and true for
                        // -Apypublic.
                        pyStubEmitter = new PythonStubEmitter(env, filer, pair[1]);
                        pyStubEmitter.setEvdatixApf(this);
                        ap.addEmitter(pyStubEmitter);
                    } else if (pair[0].equals("-Apypublic")) {
                        pyPublicStubEmitter = new PythonStubEmitter(env, filer, pair[1]);
                        pyPublicStubEmitter.setEvdatixApf(this);
                        ap.addEmitter(pyPublicStubEmitter);
                    } else if (pair[0].equals("-Ajs")) {
                        jsStubEmitter = new JavaScriptStubEmitter(filer, pair[1]);
                        ap.addEmitter(jsStubEmitter);
                    } else if (pair[0].equals("-Adot")) {
                        dotEmitter = new DotEmitter(filer, pair[1]);
                        ap.addEmitter(dotEmitter);
                    } else if (pair[0].startsWith("-Apackage-")) {
                        String key = pair[0].replaceFirst("-Apackage-", "");
                        String value = pair[1];
                        _packageMap.put(key, value);
                    } else if (pair[0].equals("-Awsdl-sharing")) {
                        // The WSDLApf2 factory is static and created at most once per JVM. Its
                        // processor is added after the loop and takes precedence over WSDLApf when
                        // both exist.
                        WSDLApf2 apf = _wsdlApf2;
                        if (apf == null) {
                            apf = new WSDLApf2();
                            apf.setEvdatixApf(this);
                            _wsdlApf2 = apf;
                        }
                    } else if (
                            pair[0].startsWith("-Awsdl") ||
                            pair[0].startsWith("-Axsd")) {
                        WSDLApf apf = _wsdlApf;
                        if (apf == null) {
                            apf = new WSDLApf();
                            apf.setEvdatixApf(this);
                            _wsdlApf = apf;
                        }
                    } else if (pair[0].startsWith("-Axml")) {
                        // The XML processor is added to apList only in the call that creates the
                        // static factory. A later call in the same JVM finds _xmlApf already set
                        // and adds no XML processor to its list.
                        XMLApf apf = _xmlApf;
                        if (apf == null) {
                            apf = new XMLApf();
                            apf.setEvdatixApf(this);
                            _xmlApf = apf;
                            apList.add(apf.getProcessorFor(atds, env));
                        }
                    } else if (pair[0].equals("-Axti")){
                        xmlTypeInfoEmitter = new XMLTypeInfoEmitter(filer, pair[1]);
                        ap.addEmitter(xmlTypeInfoEmitter);
                    } else if (pair[0].startsWith("-Atask-return-type")) {
                        _taskTypeName = pair[1];
                    } else if (pair[0].startsWith("-Atwo-operations-for-task-methods")) {
                        // The parsed boolean goes into a static setting on VersionUtil, so it
                        // applies to everything in the JVM that reads that setting. Any value
                        // other than a case-insensitive "true" becomes false.
                        VersionUtil.setTwoOperationsForTaskMethod(Boolean.parseBoolean(pair[1]));
                    } else if (pair[0].equals("-Aheader-dir")) {
                        hhEmitter = new GObjectInterfaceEmitter(filer, pair[1]);
                        ap.addEmitter(hhEmitter);
                    } else if (pair[0].equals("-Ac")) {
                        cEmitter = new GObjectImplementationEmitter
                            (filer, pair[1]);
                        ap.addEmitter(cEmitter);
                    } else if (pair[0].startsWith("-Ac-")) {
                        String key = pair[0].replaceFirst("-Ac-", "");
                        String value = pair[1];
                        cOptions.put(key, value);
                    } else if (pair[0].equals("-Aprivheader")) {
                        cPrivEmitter = new GObjectPrivilegeEmitter
                            (filer, pair[1]);
                        ap.addEmitter(cPrivEmitter);
                    } else if (pair[0].startsWith("-Aprivheader-")) {
                        String key = pair[0].replaceFirst("-Aprivheader-", "");
                        String value = pair[1];
                        cPrivOptions.put(key, value);
                    } else if (pair[0].equals("-Ajava-package")) {
                        // The Java emitters receive this factory, which gives them access to
                        // getObject, getVersionUtil, getServiceUtil and the other public helpers
                        // once processing has started.
                        javaStubEmitter=new JtoolkitStubEmitter(this, env, filer, pair[1]);
                        ap.addEmitter(javaStubEmitter);
                    } else if (pair[0].equals("-Ajava-vmomi")) {
                        javaSvrStubEmitter=new JavaServerEmitter(env, filer, pair[1]);
                        javaSvrStubEmitter.setEvdatixApf(this);
                        ap.addEmitter(javaSvrStubEmitter);
                    } else if (pair[0].equals("-Avijava")) {
                        vijavaStubEmitter=new ViJavaStubEmitter(this, env, filer, pair[1]);
                        ap.addEmitter(vijavaStubEmitter);
                    } else if (pair[0].startsWith("-Ajava-")) {
                        // Unlike the other families, the java option keys keep the "java-" part:
                        // substring(2) drops only "-A", so "-Ajava-x=1" is stored as "java-x".
                        javaOptions.put(pair[0].substring(2), pair[1]);
                    } else if (pair[0].startsWith("-A"))
                        throw new RuntimeException("Unsupported option " +
                                                   pair[0]);
                }
            } catch (IOException ex) {
                // Option handling errors are not fatal: the option is skipped
                System.err.println
                    ("Skipping option '" + k + "' due to error:");
                // Only IOException, which the emitter constructors may throw, is swallowed here.
                // RuntimeExceptions from version loading or unknown options still propagate.
                System.err.println(ex.getMessage());
            }
        }

        // Paths are made canonical so they compare equal to the canonical filenames returned by
        // EvdatixType.Object.getFilename() when top-level objects are selected.
        _emitFileSet = resolve(_emitFileSet, emitDir);
        _noEmitFileSet = resolve(_noEmitFileSet, emitDir);
        // The two lists are exclusive. Checking after resolve is equivalent, because resolve keeps
        // a non-empty set non-empty.
        if (!_emitFileSet.isEmpty() && !_noEmitFileSet.isEmpty())
            throw new RuntimeException("Cannot specify both -Aemit and -Anoemit");
        // There is no default target version, so every run must name one.
        if (_targetVersion == null)
            throw new RuntimeException(
                "Target version not specified through -Aver-target");
        // The target is stored before any emitter is given _versionUtil, so each emitter already
        // sees it set.
        _versionUtil.setTargetVersion(_targetVersion);
        // Several emitters share one map: the header and implementation C++ emitters use
        // cppOptions, the two GObject emitters use cOptions, the three C# emitters use csOptions,
        // and the three Java emitters use javaOptions. The LDAP emitter gets no version info and
        // the JavaScript emitter gets no options map.
        if (hppEmitter != null) {
            hppEmitter.setVersionInfo(_versionUtil);
            hppEmitter.setOptions(cppOptions);
        }
        if (cppEmitter != null) {
            cppEmitter.setOptions(cppOptions);
            cppEmitter.setVersionInfo(_versionUtil);
        }
        if (cppPrivEmitter != null) {
            cppPrivEmitter.setVersionInfo(_versionUtil);
            cppPrivEmitter.setOptions(cppPrivOptions);
        }
        if (ldapPrivEmitter != null) {
            ldapPrivEmitter.setOptions(ldapPrivOptions);
        }
        if (csStubEmitter != null) {
            csStubEmitter.setVersionInfo(_versionUtil);
            csStubEmitter.setOptions(csOptions);
        }
        if (csPrivEmitter != null) {
            csPrivEmitter.setVersionInfo(_versionUtil);
            csPrivEmitter.setOptions(csOptions);
        }
        if (csMetaTypeEmitter != null) {
            csMetaTypeEmitter.setVersionInfo(_versionUtil);
            csMetaTypeEmitter.setOptions(csOptions);
        }
        if (dotEmitter != null) {
            dotEmitter.setVersionInfo(_versionUtil);
            dotEmitter.setOptions(dotOptions);
        }
        if (cEmitter != null) {
            cEmitter.setOptions(cOptions);
            cEmitter.setVersionInfo(_versionUtil);
        }
        if (hhEmitter != null) {
            hhEmitter.setVersionInfo(_versionUtil);
            hhEmitter.setOptions(cOptions);
        }
        if (cPrivEmitter != null) {
            cPrivEmitter.setVersionInfo(_versionUtil);
            cPrivEmitter.setOptions(cPrivOptions);
        }
        if (pyStubEmitter != null) {
            pyStubEmitter.setVersionInfo(_versionUtil);
            pyStubEmitter.setHideOption(false);
        }
        if (pyPublicStubEmitter != null) {
            pyPublicStubEmitter.setVersionInfo(_versionUtil);
            pyPublicStubEmitter.setHideOption(true);
        }
        if (javaStubEmitter != null) {
            javaStubEmitter.setVersionInfo(_versionUtil);
            javaStubEmitter.setOptions(javaOptions);
        }
        if (javaSvrStubEmitter != null) {
            javaSvrStubEmitter.setVersionInfo(_versionUtil);
            javaSvrStubEmitter.setOptions(javaOptions);
        }

        if (vijavaStubEmitter != null) {
            vijavaStubEmitter.setVersionInfo(_versionUtil);
            vijavaStubEmitter.setOptions(javaOptions);
        }

        if (jsStubEmitter != null) {
            jsStubEmitter.setVersionInfo(_versionUtil);
        }
        // Published before any processing runs. The maps behind getObject stay empty until
        // process() fills them, so callers must wait until then to look up objects.
        _evdatixAp = ap;

        // Every emitter, whichever option created it, gets the same ServiceUtil instance, which
        // processInt initialises before emitObjects is called.
        for (EvdatixEmitter emitter : ap._emitters) {
            emitter.setServiceUtil(_serviceUtil);
        }

        // At most one WSDL processor is added, and it goes after EvdatixAp and any XML processor.
        if (_wsdlApf2 != null)
            apList.add(_wsdlApf2.getProcessorFor(atds, env));
        else if (_wsdlApf != null)
            apList.add(_wsdlApf.getProcessorFor(atds, env));
        // The composite runs its processors in the order of apList, so EvdatixAp builds its model
        // before the helper processors run.
        return AnnotationProcessors.getCompositeAnnotationProcessor(apList);
    }

    /**
     * Annotation processor that builds the model and drives the emitters. Its state lives for one
     * apt round. The maps are keyed by declaration and by qualified evdatix type name, and both must
     * agree for each type.
     */
    private class EvdatixAp implements AnnotationProcessor {
        private final AnnotationProcessorEnvironment _env;
        /**
         * Filled through addEmitter during option parsing. processInt calls emitObjects on each
         * emitter in this order with the same sorted list.
         */
        private ArrayList<EvdatixEmitter> _emitters;
        /**
         * Holds only types with no declaring type that pass the -Aemit or -Anoemit filter. Nested
         * types are reached through their container's nested list.
         */
        private ArrayList<EvdatixType.Object> _topLevelObjects;
        /**
         * Besides the evdatix types, getObject caches entries for java.* declarations here.
         * java.lang.Object maps to the DynamicData object, and any other java.* type maps to null.
         */
        private HashMap<TypeDeclaration, EvdatixType.Object> _objDeclMap;
        private HashMap<String, EvdatixType.Object> _objNameMap;
        /**
         * Gives the schema type name for each new object and the operation name for each method.
         * processManagedMethods feeds it every managed method first.
         */
        private EmitterUtils.WsdlFormatter _wsdlFormatter = null;
        /**
         * Qualified names of interfaces whose methods were already given to the formatter, so each
         * interface is collected only once.
         */
        private Map<String, InterfaceDeclaration> _visited;
        EvdatixAp(AnnotationProcessorEnvironment env) {
            _env = env;
            _emitters = new ArrayList<EvdatixEmitter>();
            _topLevelObjects = new ArrayList<EvdatixType.Object>();
            _objDeclMap = new HashMap<TypeDeclaration, EvdatixType.Object>();
            _objNameMap = new HashMap<String, EvdatixType.Object>();
            // These outer-class fields are created here, not in the factory constructor. Until a
            // EvdatixAp exists, _versionUtil is null and isEvdatixType would throw.
            _versionUtil = new VersionUtil();
            _serviceUtil = new ServiceUtil(_versionUtil,_env);
            _defaultVersionSet = new HashSet<Class<? extends Annotation>>();
            // The reverse order puts a longer prefix ahead of a shorter prefix that begins it;
            // "com.x.y" sorts before "com.x". getDefaultVersion takes the first match, so the more
            // specific prefix wins.
            _prefixDefaultVersionMap = new TreeMap<String, Class<? extends Annotation>>
                (Collections.reverseOrder());
            _wsdlFormatter = new EmitterUtils.WsdlFormatter(env);
            _visited = new HashMap<String, InterfaceDeclaration>();
        }

        /**
         * No duplicate check is made, so an emitter added twice would be called twice.
         */
        private void addEmitter(EvdatixEmitter emitter) {
            _emitters.add(emitter);
        }

        public void process() {
            try {
                // Errors are reported through the Messager and rethrown, the same way
                // getProcessorFor handles them.
                processInt();
            } catch (RuntimeException ex) {
                _env.getMessager().printError(ex.getMessage());
                throw ex;
            }
        }

        @SuppressWarnings("unchecked")
        private void processInt() {
            // Loop through all the type declarations and find the
            // existing versions
            for (TypeDeclaration typeDecl :
                _env.getTypeDeclarations()) {
                // Versions are annotation types declared inside a class or package whose qualified
                // name ends in ".version". An example is evdatix.version.version0.
                if (!(typeDecl instanceof AnnotationTypeDeclaration)) {
                    // Only annotation types can be versions. Classes, interfaces and enums are
                    // handled in the later loops.
                    continue;
                }
                // Skip unless declared in a ".version" class or package
                if (typeDecl.getDeclaringType() == null ||
                    !typeDecl.getDeclaringType().getQualifiedName().endsWith
                    (".version")) {
                    // The second test accepts top-level annotations in a package ending in
                    // ".version", and nested ones whose package ends that way. For example,
                    // evdatix.version.version0 passes through its package evdatix.version.
                    if (!typeDecl.getPackage().getQualifiedName().endsWith
                        (".version")) {
                        continue;
                    }
                }
                // The binary name uses '$' for nesting, for example "p.version$v1", so
                // Class.forName can load nested version annotations later. The isVersion lookups
                // in isEvdatixType use the same form.
                _versionUtil.addVersion(getBinaryName(typeDecl));
            }

            // The target version given through the ver-target flag
            // must be one of the known versions.
            if (!_versionUtil.isVersion(_targetVersion)) {
                throw new RuntimeException
                    ("Target version " + _targetVersion +
                     " is invalid. Known versions are: "
                     + _versionUtil.getVersions());
            }

            // Fill up the versions information from the annotations
            // and check for errors, e.g., the same namespace used for
            // multiple default versions.
            HashSet<String> defaultWsdlNameSet = new HashSet<String>();
            for (Class<? extends Annotation> version :
                     _versionUtil.getVersions()) {
                TypeDeclaration typeDecl =
                    _env.getTypeDeclaration(version.getName());
                if (typeDecl == null) {
                    throw new RuntimeException("Declaration for version class "
                                               + version.getName() +
                                               " not found");
                }

                // Parse the compatible list and store this information
                // in versionUtils'.
                compatible comp =
                    typeDecl.getAnnotation(compatible.class);
                if (comp != null) {
                    try {
                        // Under apt, reading a Class-valued annotation member throws
                        // MirroredTypesException, since the classes may not be loaded. The
                        // qualified names are taken from the exception.
                        comp.value();
                        // Execution should not reach here
                    } catch (MirroredTypesException mte) {
                        try {
                            for (String className : mte.getQualifiedNames()) {
                                // Each listed class must already be a known version, and each one
                                // is recorded as a direct parent of this version.
                                if (_versionUtil.isVersion(className)) {
                                    Class<? extends Annotation> parentVersion =
                                        Class.forName(className).asSubclass(Annotation.class);
                                    _versionUtil.setDirectParent(version,
                                                                 parentVersion);
                                } else {
                                    throw new RuntimeException("Class " +
                                                               className +
                                                               " specified for" +
                                                               " compatible annotation" +
                                                               " not a version");
                                }
                            }
                        } catch (Exception ex) {
                            // This catch also wraps the "not a version" RuntimeException thrown
                            // just above, so that message appears as the cause of this one.
                            throw new RuntimeException
                                ("Error while iterating on  compatible versions for " +
                                 version.getName(), ex);
                        }
                    }
                } else {
                    // If no compatible field was specified, and if the
                    // current version is not version0, then version0
                    // should be its parent.
                    if (!version.equals(version0.class)) {
                        // version0 itself is the only version with no parent.
                        _versionUtil.setDirectParent(version, version0.class);
                    }
                }

                // Store the wsdlName for each version
                wsdlName w = typeDecl.getAnnotation(wsdlName.class);
                // A null wsdlName is recorded as well. computeVersions later requires service
                // information for any version whose wsdlName is null or empty.
                String wsdlName1 = null;
                if (w != null) {
                    wsdlName1 = w.value();
                }
                _versionUtil.setWsdlName(version, wsdlName1);

                // Store the versionId for each version
                versionId id = typeDecl.getAnnotation(versionId.class);
                if (id != null) {
                    _versionUtil.setVersionId(version, id.value());
                }

                // Store the displayName for each version
                displayName d = typeDecl.getAnnotation(displayName.class);
                if (d != null) {
                    _versionUtil.setDisplayName(version, d.value());
                }

                // Check if this version is already set as default
                if (_defaultVersionSet.contains(version)) {
                    if (wsdlName1 != null) {
                        // For example, two -Aver-is-default versions that both declare the same
                        // wsdlName make the second add return false and stop processing.
                        if (defaultWsdlNameSet.add(wsdlName1) == false) {
                            throw new RuntimeException("Duplicated versions for namespace : "
                                                       + wsdlName1);
                        }
                    }
                    // The version is marked default whether or not it has a wsdlName.
                    _versionUtil.setIsDefault(version);
                }
            }

            // Loop through all the type declarations and create type
            // objects for all evdatix types.
            for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
                // Types nested anywhere under a version declaration are skipped. Everything else
                // in the compilation is treated as a evdatix type, and createObject rejects types
                // that are not managed, data or enum.
                if (!isEvdatixType(typeDecl)) {
                    continue;
                }

                // Each object is indexed by declaration here, and by its qualified evdatix name
                // once its container is known (below). Later lookups use either map, for example
                // getObject(String, …) for the task type and @versionedSupertype base classes.
                EvdatixType.Object obj = createObject(typeDecl);
                // Only the declaration map is filled here; the name map waits until containers are
                // set, because the qualified evdatix name depends on them.
                _objDeclMap.put(typeDecl, obj);
            }

            // Now that we have Object instances for all types, we can
            // detect the container for each object. Only top level
            // types are added to the list of objects to emit.
            for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
                if(!isEvdatixType(typeDecl)) {
                    continue;
                }

                EvdatixType.Object obj = getObject(typeDecl);
                // Each evdatix type is either top level, and a candidate for emission, or nested,
                // in which case it is attached to its container.
                TypeDeclaration containerDecl = typeDecl.getDeclaringType();
                if (containerDecl == null) {
                    // The filename is compared with the canonical paths from resolve. For example,
                    // with -Aemit=Foo.java only top-level types from that file are kept, and with
                    // only -Anoemit every other file's types are kept.
                    String filename = obj.getFilename();
                    if (!_emitFileSet.isEmpty()) {
                        if (_emitFileSet.contains(filename))
                            _topLevelObjects.add(obj);
                    } else {
                        if (!_noEmitFileSet.contains(filename))
                            _topLevelObjects.add(obj);
                    }

                } else {
                    // isEvdatixType also rejected types enclosed by a version, so a container
                    // reached here is itself a evdatix type and already has an object in the map.
                    EvdatixType.Object containerObj = getObject(containerDecl);
                    obj.setContainer(containerObj);
                }
            }
            // A nested type's name includes its containers ("pkg.Outer.Inner").
            for (EvdatixType.Object obj : _objDeclMap.values()) {
                // Must run after the container loop above, since obj.getQualifiedEvdatixType()
                // reads the container chain.
                _objNameMap.put(obj.getQualifiedEvdatixType(), obj);
            }

            // Connect each object to its base object
            for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
                // The name is read before the isEvdatixType check, and it is used only for evdatix
                // types.
                String name = typeDecl.getQualifiedName();
                if(!isEvdatixType(typeDecl)) {
                    continue;
                }

                EvdatixType.Object obj = getObject(typeDecl);
                // Managed objects may have at most one superinterface. Without one, they inherit
                // from the ManagedObject root, unless this type is the root itself.
                if (obj instanceof EvdatixType.ManagedObject) {
                    InterfaceDeclaration ifaceDecl =
                        (InterfaceDeclaration)typeDecl;
                    Collection<InterfaceType> baseTypes =
                        ifaceDecl.getSuperinterfaces();
                    if (baseTypes.size() > 1) {
                        throw new RuntimeException
                            ("ManagedObject cannot have multiple superinterfaces");
                    } else if (baseTypes.size() == 1) {
                        // A superinterface from java.* resolves to null here through getObject's
                        // java.* rule, and is stored as a null base.
                        TypeDeclaration baseDecl =
                            baseTypes.iterator().next().getDeclaration();
                        obj.setBaseObject(getObject(baseDecl));
                    } else {
                        if (!name.equals(ManagedObject.class.getName())) {
                            obj.setBaseObject
                                (getObject(ManagedObject.class.getName(),
                                            typeDecl));
                        }
                    }
                } else if (obj instanceof EvdatixType.DataObject) {
                    ClassDeclaration classDecl =
                        (ClassDeclaration)typeDecl;
                    // getDeclaration() can be null when the superclass is not part of the
                    // compilation. That only matters in the last branch, which reports it.
                    ClassDeclaration baseDecl =
                        classDecl.getSuperclass().getDeclaration();
                    EvdatixType.Object baseObj;
                    // The DataObject root has no base, and the three dynamic types are forced onto
                    // DataObject whatever superclass they declare.
                    if (name.equals(DataObject.class.getName())) {
                        baseObj = null;
                    } else if (name.equals(DynamicData.class.getName()) ||
                               name.equals(DynamicProperty.class.getName()) ||
                               name.equals(DynamicArray.class.getName())) {
                        baseObj = getObject(DataObject.class.getName(),
                                            typeDecl);
                    } else {
                        if (baseDecl == null) {
                            throw new RuntimeException(
                                "Type <" + name +
                                ">: cannot find declaration for base type: <" +
                                classDecl.getSuperclass().toString() + ">");
                        }
                        // A class with no extends clause has java.lang.Object as its superclass.
                        // getObject maps that to the DynamicData object, so such a class ends up
                        // deriving from DynamicData.
                        baseObj = getObject(baseDecl);
                    }
                    obj.setBaseObject(baseObj);
                }
            }

            // This confirms that every evdatix type has a non-null object before versions are
            // computed. computeVersions calls obj.getVersion() without a null check.
            for (TypeDeclaration typeDecl : _env.getTypeDeclarations()) {
                if(!isEvdatixType(typeDecl)) {
                    continue;
                }

                EvdatixType.Object obj = getObject(typeDecl);
                // getObject returns null only for java.* declarations, so this catches a type that
                // resolves that way.
                if (obj == null) {
                    throw new RuntimeException
                        ("Type " + typeDecl.getQualifiedName() + " does not have an object");
                }
            }

            // Compute the versions of all the types
            computeVersions();
            // Initialised only after computeVersions has given every type a version.
            _serviceUtil.init();

            if (_taskTypeName != null) {
                // The task return type must name an existing evdatix object. getObject throws
                // SyntaxException for unknown names. Setting it statically on EvdatixType.Method
                // affects every @task method.
                EvdatixType.Object taskTypeObj = getObject(_taskTypeName, null);
                // Only data and managed objects can be task results. An Enum object, for example,
                // reaches the else branch and is rejected.
                EvdatixType.TypeId taskTypeId;
                if (taskTypeObj instanceof EvdatixType.DataObject) {
                    taskTypeId = EvdatixType.TypeId.DATA;
                } else if (taskTypeObj instanceof EvdatixType.ManagedObject) {
                    taskTypeId = EvdatixType.TypeId.MANAGED;
                } else {
                    String msg = "Task return type " +
                        taskTypeObj.getQualifiedEvdatixType() +
                        " isn't a data or managed object" +
                        getDeclarationInfo(taskTypeObj.getTypeDeclaration());
                    throw new SyntaxException(msg);
                }
                EvdatixType taskType = new EvdatixType(taskTypeId, taskTypeObj);
                EvdatixType.Method.setTaskReturnType(taskType);
            }

            // Every managed interface's methods are handed to the formatter here, before any
            // ManagedObjectVisitor asks the formatter for operation names. The java.* entries in
            // the map are null, so they fail the instanceof test.
            for (TypeDeclaration typeDecl : _objDeclMap.keySet()) {
                EvdatixType.Object obj = getObject(typeDecl);
                if (obj instanceof EvdatixType.ManagedObject) {
                    InterfaceDeclaration ifaceDecl =
                        (InterfaceDeclaration)typeDecl;
                    processManagedMethods(ifaceDecl);
                }
            }

            // Both maps are keyed by qualified evdatix name and hold only objects visible at the
            // target version. The link and subprivilege checks below use them.
            HashMap<String, EvdatixType.ManagedObject> managedObjects =
                new HashMap<String, EvdatixType.ManagedObject>();
            HashMap<String, EvdatixType.DataObject> dataObjects =
                new HashMap<String, EvdatixType.DataObject>();
            // A copy: getObject adds the java.* types it meets to _objDeclMap.
            for (TypeDeclaration typeDecl : new ArrayList<TypeDeclaration>(_objDeclMap.keySet())) {
                // java.* entries also pass isEvdatixType, because they are not versions. getObject
                // returns null for them, the version test is skipped for null, and none of the
                // instanceof branches match, so nothing is done.
                if (!isEvdatixType(typeDecl)) {
                    continue;
                }

                EvdatixType.Object obj = getObject(typeDecl);

                // Do not process a class that is newer than target
                // version
                if (obj != null) {
                    // The same isAncestor(_targetVersion, version) test is used throughout this
                    // class to decide whether something is visible at the target.
                    if (!_versionUtil.isAncestor(_targetVersion,
                                                obj.getVersion())) {
                        continue;
                    }
                }
                if (obj instanceof EvdatixType.ManagedObject) {
                    EvdatixType.ManagedObject mobj =
                        (EvdatixType.ManagedObject)obj;
                    InterfaceDeclaration ifaceDecl =
                        (InterfaceDeclaration)typeDecl;
                    processManagedObject(mobj, ifaceDecl);
                    managedObjects.put(mobj.getQualifiedEvdatixType(), mobj);
                } else if (obj instanceof EvdatixType.DataObject) {
                    EvdatixType.DataObject dobj =
                        (EvdatixType.DataObject)obj;
                    ClassDeclaration classDecl = (ClassDeclaration)typeDecl;
                    processDataObject(dobj, classDecl);
                    dataObjects.put(dobj.getQualifiedEvdatixType(), dobj);
                } else if (obj instanceof EvdatixType.Enum) {
                    EvdatixType.Enum eobj =
                        (EvdatixType.Enum)obj;
                    EnumDeclaration enumDecl = (EnumDeclaration)typeDecl;
                    processEnum(eobj, enumDecl);
                }
            }

            // Runs after the member visitors, so the methods and properties of each base class are
            // in place when addVersionedBaseObject inspects them.
            for (TypeDeclaration typeDecl : _objDeclMap.keySet()) {
                if(!isEvdatixType(typeDecl)) {
                    continue;
                }

                EvdatixType.Object obj = getObject(typeDecl);
                versionedSupertypes versionedSupertypesArray =
                    typeDecl.getAnnotation(versionedSupertypes.class);

                if (versionedSupertypesArray != null) {
                    versionedSupertype[] baseVersions =
                        versionedSupertypesArray.value();
                    if (baseVersions.length == 0) {
                        throw new SyntaxException("Class " + obj.getClassName() +
                                                  ": @versionedSupertypes array must have" +
                                                  " at least one element" +
                                                  getDeclarationInfo(typeDecl));
                    }
                    HashMap<Class<? extends Annotation>, String> extendMap =
                        new HashMap<Class<? extends Annotation>, String>();
                    for (int i = 0; i < baseVersions.length; i++) {
                        Class<? extends Annotation> version = null;
                        try {
                            // Same apt idiom as for @compatible: reading the Class member throws,
                            // and the class name comes from the exception.
                            baseVersions[i].version();
                            // Should never reach here
                        } catch (MirroredTypeException mte) {
                            try {
                                version = Class.forName(mte.getQualifiedName()).asSubclass(Annotation.class);
                            } catch (ClassNotFoundException cnfe) {
                                throw new SyntaxException("Version " + mte.getQualifiedName() +
                                                          " not found in " + obj.getClassName() +
                                                          getDeclarationInfo(typeDecl));
                            }
                        }

                        // The base class's qualified name is looked up below as a evdatix type
                        // name through _objNameMap.
                        String baseClass = null;
                        try {
                            baseVersions[i].baseClass();
                            // Should never reach here
                        } catch (MirroredTypeException mte) {
                            baseClass = mte.getQualifiedName();
                        }

                        if (!_versionUtil.isVersion(version)) {
                            throw new SyntaxException("Class " + obj.getClassName() +
                                                      ": Unknown version " + version.getName() +
                                                      getDeclarationInfo(typeDecl));
                        }
                        // Each version may name only one base class in the array. For example, two
                        // entries for version1 are rejected even if they name different classes.
                        if (extendMap.containsKey(version)) {
                            throw new SyntaxException("Class " + obj.getClassName() +
                                                      ": @versionedSupertypes array " +
                                                      "not unique" + getDeclarationInfo(typeDecl));
                        }
                        extendMap.put(version, baseClass);

                        // getObject(String, …) throws for an unknown name, so the null check after
                        // it only applies to a null value stored in the map.
                        EvdatixType.Object baseObj = getObject(baseClass, typeDecl);
                        if (baseObj == null) {
                            throw new SyntaxException("Class " + obj.getClassName() +
                                                      ": Unknown base class " + baseClass +
                                                      getDeclarationInfo(typeDecl));
                        }
                        // A false result means the base class adds nothing at that version, which
                        // is reported as an error.
                        if (!obj.addVersionedBaseObject(_versionUtil,
                                                        baseObj,
                                                        version)) {
                            throw new SyntaxException("Versioned (" + version + ") base class " +
                                                      baseClass + " does not provide any methods or" +
                                                      " properties" + getDeclarationInfo(typeDecl));
                        }
                    }
                }
            }

            // Every @linkable property must point to a DataObject with a key. For example, a
            // @linkable property typed as an enum, or as a DataObject without a String key
            // property, stops processing with the declaration's position.
            for (EvdatixType.DataObject dobj : dataObjects.values()) {
                for (EvdatixType.Property prop : dobj.getPropertyList()) {
                    if (prop.getType().isLinkable()) {
                        EvdatixType ltype = prop.getType();
                        if (!ltype.isData() ||
                            !(ltype.getObject() instanceof EvdatixType.DataObject)) {
                            String msg = "@linkable property " + prop.getName() +
                                " of DataObject " + dobj.getClassName() +
                                " must refer to a DataObject" +
                                getDeclarationInfo(ltype.getObject().getTypeDeclaration());
                            throw new SyntaxException(msg);
                        }
                        EvdatixType.DataObject lobj =
                            (EvdatixType.DataObject)ltype.getObject();
                        if (!lobj.hasKey()) {
                            String msg = "@linkable property " + prop.getName() +
                                " of DataObject " + dobj.getClassName() +
                                " must refer to a DataObject that" +
                                " contains a String key property" +
                                getDeclarationInfo(lobj.getTypeDeclaration());
                            throw new SyntaxException(msg);
                        }
                    }
                }
            }

            // Each subclass named in @subprivileges must be a managed object visible at the
            // target, and this object must appear in its base chain.
            for (EvdatixType.ManagedObject mobj : managedObjects.values()) {
                ArrayList<EvdatixType.Method> methods = mobj.getMethodList();
                for (int i = 0; i < methods.size(); i++) {
                    HashMap<String, String> subclassPrivs =
                        methods.get(i).getSubclassPrivileges();
                    if (subclassPrivs != null) {
                        for (String subclass : subclassPrivs.keySet()) {
                            if (!managedObjects.containsKey(subclass)) {
                                String msg = mobj.getQualifiedEvdatixType() +
                                    ": unknown subclass " + subclass +
                                    getDeclarationInfo(mobj.getTypeDeclaration());
                                throw new SyntaxException(msg);
                            }
                            EvdatixType.Object obj =
                                managedObjects.get(subclass);
                            // Walks up the base chain until it meets this object or runs out. For
                            // example, for subclass C extends B extends A, checked on A, the walk
                            // goes C, B, A and stops with obj == mobj.
                            while (obj != null && obj != mobj) {
                                obj = obj.getBaseObject();
                            }
                            if (obj != mobj) {
                                String msg = mobj.getQualifiedEvdatixType() +
                                    ": " + subclass + " is not a " +
                                    "subclass of this object" +
                                    getDeclarationInfo(mobj.getTypeDeclaration());
                                throw new SyntaxException(msg);
                            }
                        }
                    }
                }
            }

            // A top-level object hidden at the target is dropped together with everything nested
            // in it. A visible one has its nested list pruned before sorting.
            ArrayList<EvdatixType.Object> visibleTopLevelObjects = new ArrayList<EvdatixType.Object>();
            for (EvdatixType.Object topLevelObject: _topLevelObjects) {
                if (_versionUtil.isAncestor(_targetVersion,
                           topLevelObject.getVersion())) {
                    filterNestedObjects(topLevelObject);
                    visibleTopLevelObjects.add(topLevelObject);
                }
            }

            // Now sort all the objects and call all emitters. Sorting
            // makes sure a type comes before the types that hard-depend
            // on it.
            ArrayList<EvdatixType.Object> sortedObjects
                = sortObjects(visibleTopLevelObjects);
            for (EvdatixEmitter emitter : _emitters) {
                emitter.emitObjects(sortedObjects);
            }
        }

        @SuppressWarnings("unchecked")
        private void computeVersions() {
            // Compute versions for each type, repeating until no new
            // version gets assigned.
            boolean versionSetForAll = false;
            // Repeats full passes until one pass leaves every type versioned and sets nothing new.
            // A type whose base has no version yet stays unset and is picked up in a later pass.
            // For example, if C extends B is visited before B gets its version, C gets its version
            // in the next pass.
            while (!versionSetForAll) {
                versionSetForAll = true;

                for (TypeDeclaration typeDecl :
                         _env.getTypeDeclarations()) {
                    if(!EvdatixApf.this.isEvdatixType(typeDecl)) {
                        continue;
                    }
                    String name = typeDecl.getQualifiedName();
                    EvdatixType.Object obj = getObject(typeDecl);
                    Class<? extends Annotation> objVersion = obj.getVersion();
                    EvdatixType.Object baseObj = obj.getBaseObject();

                    // createObject only makes these three kinds, so this guards the version rules
                    // below against any other kind of object.
                    if (!((obj instanceof EvdatixType.ManagedObject)
                          || (obj instanceof EvdatixType.DataObject)
                          || (obj instanceof EvdatixType.Enum))) {
                        throw new RuntimeException("Type  " + name +
                                                   " is not a ManagedObject, "
                                                   +"DataObject or Enum");
                    }
                    // The root and dynamic types must be version0.
                    // Without a version annotation, any other type takes
                    // the version of its base class, or the default
                    // version for its name when the base class is
                    // version0 or there is no base class. An annotated
                    // version must be a child of the base class version.
                    if (name.equals(ManagedObject.class.getName()) ||
                        name.equals(DataObject.class.getName()) ||
                        name.equals(DynamicData.class.getName()) ||
                        name.equals(DynamicProperty.class.getName()) ||
                        name.equals(DynamicArray.class.getName())) {
                        if (objVersion == null) {
                            objVersion = version0.class;
                        } else {
                            if (objVersion != version0.class) {
                                throw new RuntimeException("Version of class " + name + " (" +
                                                           obj.getVersion().getName() + ") should be version0");
                            }
                        }
                    } else {
                        if (baseObj != null) {
                            if (baseObj.getVersion() != null) {
                                if (objVersion == null) {
                                    // A base at version0 does not pass version0 down. The derived
                                    // type takes the default version for its own name instead, for
                                    // example version1 for names under evdatix.query.
                                    if (baseObj.getVersion().equals(version0.class)) {
                                        objVersion = getDefaultVersion(typeDecl);
                                    } else {
                                        objVersion = baseObj.getVersion();
                                    }
                                } else {
                                    // An explicit annotation must be at or after the base's
                                    // version. For example, a class annotated with version1 whose
                                    // base is at a version not an ancestor of version1 is
                                    // rejected.
                                    if (!_versionUtil.isAncestor(objVersion, baseObj.getVersion())){
                                        throw new RuntimeException("Version of Type " + name +
                                                                   " (" + obj.getVersion().getName() +
                                                                   ") is not a child of the parent class " + baseObj.getQualifiedEvdatixType() +
                                                                   " version (" + baseObj.getVersion().getName() + ")");
                                    }
                                }
                            }
                        } else {
                            if (objVersion == null) {
                                objVersion = getDefaultVersion(typeDecl);
                            }
                        }
                    }
                    // No version could be derived yet, usually because the base has none so far,
                    // so another pass is needed.
                    if (objVersion == null) {
                        versionSetForAll = false;
                    } else {
                        // Versions are set once. Re-deriving the same value is harmless, but a
                        // different value for an already set type throws.
                        if (obj.getVersion() == null ||
                            obj.getVersion().equals(objVersion)) {
                            if (obj.getVersion() == null) {
                                obj.setVersion(objVersion);
                                versionSetForAll = false;
                            }
                        } else {
                            throw new RuntimeException("Type " + name +
                                                       " already has a version" + obj.getVersion() +
                                                       " attempted to set" + objVersion);
                        }
                    }
                }
            }

            for (Iterator<Class<? extends Annotation>> versions =
                     _versionUtil.getVersions().iterator();
                 versions.hasNext();) {
                Class<? extends Annotation> version = versions.next();
                String wsdlName = _versionUtil.getWsdlName(version);
                if (wsdlName == null || wsdlName.length() == 0) {
                    service svc = null;
                    try {
                        // Any exception from getService is ignored and treated the same as finding
                        // no service.
                        svc = _serviceUtil.getService(version);
                    } catch (Exception e) {}

                    if (svc == null) {
                        throw new SyntaxException ("Either @wsdlName or service information is required for version " +
                                                   version.getPackage() + "." + version.getSimpleName() +
                                                   getDeclarationInfo(_env.getTypeDeclaration(version.getName())));
                    }
                }
            }
        }

        /**
         * Recursion runs before the parent's list is rebuilt, so deeper levels are pruned first. A
         * nested object hidden at the target is dropped with its whole subtree, since it is never
         * recursed into.
         */
        private void filterNestedObjects(EvdatixType.Object obj) {
            ArrayList<EvdatixType.Object> nestedList =
                new ArrayList<EvdatixType.Object>();
            for (EvdatixType.Object nestedObject: obj.getNestedList()) {
                if (_versionUtil.isAncestor(_targetVersion,
                                           nestedObject.getVersion())) {
                    filterNestedObjects(nestedObject);
                    if(EvdatixApf.this.isEvdatixType(nestedObject.getTypeDeclaration())) {
                        nestedList.add(nestedObject);
                    }
                }
            }
            obj.setNestedList(nestedList);
        }

        /**
         * Create EVDATIX object instance for the provided type declaration.
         */
        private EvdatixType.Object createObject(TypeDeclaration typeDecl) {
            // assuming versions classes have been initialized with
            // their extends, which happens above.
            Class<? extends Annotation> version = getAnnotatedVersion(typeDecl);

            // In the apt mirror API an EnumDeclaration is also a ClassDeclaration, so an enum sets
            // isData as well. The isEnum branch comes before isData so that enums become Enum
            // objects rather than DataObjects.
            boolean isEnum = (typeDecl instanceof EnumDeclaration);
            // Any interface counts as managed and any class as data, with or without annotations.
            // An @managed class or @data interface therefore sets both flags and is rejected.
            boolean isManaged =
                isType(typeDecl, managed.class) ||
                (typeDecl instanceof InterfaceDeclaration);
            boolean isData =
                isType(typeDecl, data.class) ||
                (typeDecl instanceof ClassDeclaration);
            String comment = typeDecl.getDocComment();
            if (isManaged && isData) {
                throw new SyntaxException("Type declaration " +
                                          typeDecl.toString() +
                                          " is both @managed/interface and"
                                          + " @data/class/enum" +
                                          getDeclarationInfo(typeDecl));
            } else if (isManaged) {
                InterfaceDeclaration ifaceDecl = (InterfaceDeclaration)typeDecl;
                return new EvdatixType.ManagedObject(ifaceDecl,
                                                   _wsdlFormatter.schemaTypeName(ifaceDecl),
                                                   version, comment);
            } else if (isEnum) {
                EnumDeclaration enumDecl = (EnumDeclaration) typeDecl;
                return new EvdatixType.Enum(enumDecl,
                                          _wsdlFormatter.schemaTypeName(enumDecl),
                                          version, comment);
            } else if (isData) {
                ClassDeclaration classDecl = (ClassDeclaration)typeDecl;
                return new EvdatixType.DataObject(classDecl,
                                                _wsdlFormatter.schemaTypeName(classDecl),
                                                version, comment);
            } else {
                throw new SyntaxException
                    ("Type declaration " + typeDecl.toString() +
                     " is neither @managed/interface nor" +
                     " @data/class/enum" + getDeclarationInfo(typeDecl));
            }
        }

        private EvdatixType.Object getObject(TypeDeclaration typeDecl) {
            // Unknown declarations are resolved once and cached. java.lang.Object is tested before
            // the "java." prefix and maps to the DynamicData object, other java.* types map to
            // null, and anything else is an error. Because this adds to _objDeclMap, loops over
            // its keys that call it work on a copy.
            if (!_objDeclMap.containsKey(typeDecl)) {
                String name = typeDecl.getQualifiedName();
                EvdatixType.Object obj;
                if (name.equals(Object.class.getName())) {
                    obj = getObject(DynamicData.class.getName(), typeDecl);
                } else if (name.startsWith("java.")) {
                    obj = null;
                } else {
                    throw new SyntaxException("Can't find declaration"
                                              +" of class " + name +
                                              getDeclarationInfo(typeDecl));
                }
                _objDeclMap.put(typeDecl, obj);
            }
            return _objDeclMap.get(typeDecl);
        }

        /**
         * Lookup by qualified evdatix name. An unknown name is always a SyntaxException, so this
         * never returns null for a missing key. typeDecl is used only for the error position and
         * may be null.
         */
        private EvdatixType.Object getObject(String evdatixTypeName, TypeDeclaration typeDecl) {
            if (!_objNameMap.containsKey(evdatixTypeName)) {
                String msg = "Can't find declaration of class " +
                    evdatixTypeName + getDeclarationInfo(typeDecl);
                throw new SyntaxException(msg);
            }
            return _objNameMap.get(evdatixTypeName);
        }

        private void processManagedObject(EvdatixType.ManagedObject obj,
                                          InterfaceDeclaration ifaceDecl)
            throws SyntaxException {
            // The source-order scanner calls the visitor for members in declaration order, so
            // properties and methods are added in that order. The NO_OP visitor is the post-visit
            // step. The scanner also reaches members of nested types, which the visitor drops with
            // its declaring-type check.
            DeclarationVisitor mdv = new ManagedObjectVisitor(obj, ifaceDecl);
            DeclarationVisitor ndv = DeclarationVisitors.NO_OP;
            DeclarationVisitor sdv =
                DeclarationVisitors.getSourceOrderDeclarationScanner(mdv, ndv);
            ifaceDecl.accept(sdv);
        }


        private void processManagedMethods(InterfaceDeclaration ifaceDecl) {
            // Keyed by qualified name. Only methods that methodIsProperty rejects go to the
            // formatter.
            if (_visited.get(ifaceDecl.getQualifiedName()) == null) {
                _visited.put(ifaceDecl.getQualifiedName(), ifaceDecl);
                for (MethodDeclaration md : ifaceDecl.getMethods()) {
                    if (!BaseXMLGenerationAp.methodIsProperty(md))
                        _wsdlFormatter.collectMethod(md);
                }
            }
        }

        private void processDataObject(EvdatixType.DataObject obj,
                                       ClassDeclaration classDecl)
            throws SyntaxException {
            // Same source-order scan as for managed objects, with a DataObjectVisitor that handles
            // only fields declared directly on this class.
            DeclarationVisitor ddv = new DataObjectVisitor(obj, classDecl);
            DeclarationVisitor ndv = DeclarationVisitors.NO_OP;
            DeclarationVisitor sdv =
                DeclarationVisitors.getSourceOrderDeclarationScanner(ddv, ndv);
            classDecl.accept(sdv);
        }

        private void processEnum(EvdatixType.Enum obj,
                                 EnumDeclaration enumDecl) {
            // The scan calls visitEnumConstantDeclaration once per constant, in source order.
            DeclarationVisitor edv = new EnumVisitor(obj, enumDecl);
            DeclarationVisitor ndv = DeclarationVisitors.NO_OP;
            DeclarationVisitor sdv =
                DeclarationVisitors.getSourceOrderDeclarationScanner(edv, ndv);
            enumDecl.accept(sdv);
        }

        /**
         * Enum visitor class adds enum values into the Enum object
         */
        private class EnumVisitor extends SimpleDeclarationVisitor {
            /** EVDATIX type object describing enum that we're visiting */
            private final EvdatixType.Enum _enumObj;

            /**
             * Create new enum visitor for the given type object and
             * enum
             */
            EnumVisitor(EvdatixType.Enum obj, EnumDeclaration typeDecl) {
                _enumObj = obj;
            }

            /**
             * @see DeclarationVisitor#visitEnumConstantDeclaration(
             *      EnumConstantDeclaration)
             */
            public void visitEnumConstantDeclaration
                (EnumConstantDeclaration constDecl) {
                // Enum constants cannot rename themselves with @wsdlName.
                if (isType(constDecl, wsdlName.class)) {
                    throw new SyntaxException("Enum value " +
                                              _enumObj.getClassName() +
                                              "." + constDecl.getSimpleName() +
                                              " has @wsdlName annotation" +
                                              getDeclarationInfo(constDecl));
                }
                // The constant's own version annotation, or null when there is none, goes with the
                // value.
                _enumObj.addValue
                    (constDecl.getSimpleName(), constDecl.getDocComment(),
                     getAnnotatedVersion(constDecl));
            }
        }

        /**
         * Managed object visitor class: adds properties and methods to
         * the type object.
         */
        private class ManagedObjectVisitor extends SimpleDeclarationVisitor {
            /** EVDATIX type description of the object we're building */
            private final EvdatixType.ManagedObject _obj;

            /** AST declaration for the managed object interface */
            private final TypeDeclaration _typeDecl;

            /**
             * Create new ManagedObjectVisitor
             *
             * @param obj EVDATIX type to add things to
             * @param typeDecl AST interface declaration of type
             */
            ManagedObjectVisitor(EvdatixType.ManagedObject obj,
                                 TypeDeclaration typeDecl) {
                _obj = obj;
                _typeDecl = typeDecl;
            }

            /**
             * @see DeclarationVisitor#visitMethodDeclaration(
             *      MethodDeclaration)
             */
            public void visitMethodDeclaration(MethodDeclaration methodDecl) {
                // The comparison is by reference against the visited declaration. Inherited
                // methods and methods of nested types reaching this visitor are both skipped.
                if (methodDecl.getDeclaringType() != _typeDecl) {
                    // This was inherited: nothing to do
                    return;
                }

                String name = methodDecl.getSimpleName();
                // The same visitor is reused for the parameters below, after init() clears it.
                EvdatixTypeVisitor tv = new EvdatixTypeVisitor();
                methodDecl.getReturnType().accept(tv);
                EvdatixType returnType = tv.getType();

                // A type kind that EvdatixTypeVisitor does not override, for example a type
                // variable, leaves the visitor's type null.
                if (returnType == null) {
                    throw new SyntaxException("Can't parse property method declaration " +
                                              methodDecl + getDeclarationInfo(methodDecl));
                }

                // The object is null for built-in kinds such as void, primitives and String, for
                // the ManagedObject root, and for java.* classes.
                EvdatixType.Object returnObj = returnType.getObject();
                setFieldFlags(methodDecl, returnType);
                String comment = methodDecl.getDocComment();
                privilege priv = methodDecl.getAnnotation(privilege.class);
                String privId = priv != null ? priv.value() : null;
                boolean isDynamicPrivs;
                // The match ignores case, so "Dynamic" also counts. A dynamic method keeps no
                // privilege id and is flagged instead.
                if (privId != null && privId.equalsIgnoreCase("dynamic")) {
                    isDynamicPrivs = true;
                    privId = null;
                } else {
                    isDynamicPrivs = false;
                }
                String wsdlName1 = _wsdlFormatter.wsdlOperationName(methodDecl);

                subprivileges subPrivArray =
                    methodDecl.getAnnotation(subprivileges.class);
                HashMap<String, String> subclassPrivs = null;
                if (subPrivArray != null) {
                    subprivilege[] subPrivs = subPrivArray.value();
                    // An empty @subprivileges array is a syntax error rather than being treated as
                    // absent.
                    if (subPrivs.length == 0) {
                        throw new SyntaxException("Method " + _obj.getClassName() + "." + methodDecl +
                                                  ": @subprivileges array must have at " +
                                                  "least one element" + getDeclarationInfo(methodDecl));
                    }
                    subclassPrivs = new HashMap<String, String>();
                    for (int i = 0; i < subPrivs.length; i++) {
                        String className = subPrivs[i].className();
                        String subPrivId = subPrivs[i].privilegeId();
                        if (subclassPrivs.containsKey(className)) {
                            throw new SyntaxException("Method " + _obj.getClassName() + "." + methodDecl +
                                                      ": @subprivileges: duplicate subclass" +
                                                      getDeclarationInfo(methodDecl));
                        }
                        // Class names are resolved through the environment, so each must be
                        // declared in this compilation.
                        TypeDeclaration td = _env.getTypeDeclaration(className);
                        if (td == null) {
                            throw new SyntaxException("Method " + _obj.getClassName() + "." + methodDecl +
                                                      ": unknown className " + className + " in subprivilege" +
                                                      getDeclarationInfo(methodDecl));
                        }
                        Class<? extends Annotation> subclassVersion =
                            getObject(td).getVersion();
                        if (!_versionUtil.isAncestor(_targetVersion,
                                                     subclassVersion)) {
                            // A subclass hidden at the target is left out without error. The map
                            // can therefore end up empty but not null, which still makes the
                            // readonly-property check below fail.
                            continue;
                        }
                        subclassPrivs.put(className, subPrivId);
                    }
                }
                // An unannotated method takes its interface's version. An annotated one must be at
                // or after it.
                Class<? extends Annotation> methodVersion =
                    getAnnotatedVersion(methodDecl);
                if (methodVersion == null) {
                    methodVersion = _obj.getVersion();
                }
                else if (!_versionUtil.isAncestor(methodVersion,
                                                 _obj.getVersion())){
                    throw new SyntaxException("Version of method " +
                                              _obj.getClassName() + "." + methodDecl +
                                              " (" + methodVersion +  ")" +
                                              " is not a child of " +
                                              _obj.getClassName() + " version (" + _obj.getVersion() +
                                              ")" + getDeclarationInfo(methodDecl)    );
                }
                // Types without an object count as version0 for the return-type check.
                Class<? extends Annotation> returnVersion = null;
                if(returnObj == null) {
                    returnVersion = version0.class;
                }
                else {
                    returnVersion = returnObj.getVersion();
                }

                if(!_versionUtil.isAncestor(methodVersion, returnVersion)) {
                    throw new SyntaxException("Version of method " +
                                              _obj.getClassName() + "." + methodDecl +
                                              " (" + methodVersion + ")" +
                                              " is not a child of the return type " +
                                              returnObj.getClassName() + " version (" + returnVersion + ")" +
                                              getDeclarationInfo(methodDecl));
                }

                // @link and @linkable belong only on data object fields.
                if (isType(methodDecl, link.class)) {
                    throw new SyntaxException("Managed object method " +
                                              _obj.getClassName() + "." + methodDecl +
                                              " cannot be a link" +
                                              getDeclarationInfo(methodDecl));
                }
                if (isType(methodDecl, linkable.class)) {
                    throw new SyntaxException("Managed object method " +
                                              _obj.getClassName() + "." + methodDecl +
                                              " cannot be linkable" +
                                              getDeclarationInfo(methodDecl));
                }
                // A @readonly method is modelled as a property, not as an operation. It is still
                // checked in full even when it is not visible at the target version.
                if (isType(methodDecl, readonly.class)) {
                    // It's a property: readonly
                    EvdatixType.ManagedProperty property =
                        new EvdatixType.ManagedProperty
                        (_obj.getQualifiedEvdatixType(),
                         name, wsdlName1, returnType, privId,
                         methodVersion, comment);

                    // Properties take no arguments, cannot use @subprivileges and cannot rename
                    // themselves with @wsdlName.
                    if (!methodDecl.getParameters().isEmpty()) {
                        throw new SyntaxException("Property method " +
                                                  _obj.getClassName() + "." + methodDecl +
                                                  " cannot take any arguments" +
                                                  getDeclarationInfo(methodDecl));
                    }
                    if (subclassPrivs != null) {
                        throw new SyntaxException("Property method " +
                                                  _obj.getClassName() + "." + methodDecl +
                                                  ": @subprivileges/@contextDependentPrivs " +
                                                  " only valid for managed methods" +
                                                  getDeclarationInfo(methodDecl));
                    }
                    if (isType(methodDecl, wsdlName.class)) {
                        throw new SyntaxException("Property method " +
                                                  _obj.getClassName() + "." + methodDecl +
                                                  ": @wsdlName only valid for" +
                                                  " managed methods" +
                                                  getDeclarationInfo(methodDecl));
                    }
                    if (_versionUtil.isAncestor(_targetVersion,
                                             methodVersion)) {
                        _obj.addProperty(property);
                    }
                }
                else {
                    // It's a real method.
                    EvdatixType.Method method =
                        new EvdatixType.Method
                        (_obj.getQualifiedEvdatixType(),
                         name, wsdlName1,
                         returnType,
                         privId,
                         methodVersion,
                         comment);
                    // subclassPrivs stays null when there was no @subprivileges annotation.
                    method.setSubclassPrivileges(subclassPrivs);
                    method.setIsDynamicPrivs(isDynamicPrivs);

                    for (ParameterDeclaration paramDecl :
                             methodDecl.getParameters()) {
                        // Resetting matters: a parameter type the visitor cannot map must show up
                        // as null, not as the previous parameter's type.
                        tv.init();
                        paramDecl.getType().accept(tv);
                        EvdatixType paramType = tv.getType();
                        if (paramType == null) {
                            throw new SyntaxException("Can't parse method declaration "
                                                      + methodDecl +
                                                      getDeclarationInfo(methodDecl));
                        }
                        if (isType(paramDecl, wsdlName.class)) {
                            throw new SyntaxException("Method " +
                                                      _obj.getClassName() + "." + methodDecl +
                                                      " has wsdlName annotation for a" +
                                                      " parameter " + paramDecl +
                                                      getDeclarationInfo(paramDecl));
                        }
                        setFieldFlags(paramDecl, paramType);
                        // privilege
                        priv =
                            paramDecl.getAnnotation(privilege.class);
                        // Parameters may name a privilege, but not "dynamic" in any letter case.
                        privId = priv != null ? priv.value() : null;
                        if (privId != null &&
                            privId.equalsIgnoreCase("dynamic")) {
                            throw new SyntaxException("Property method " +
                                                      _obj.getClassName() + "." + methodDecl +
                                                      ": @privilege(\"dynamic\") is only " +
                                                      "valid on methods" +
                                                      getDeclarationInfo(methodDecl));
                        }
                        String paramName = paramDecl.getSimpleName();
                        Class<? extends Annotation> paramVersion = null;
                        Class<? extends Annotation> paramTypeVersion = null;
                        // As for return types, a parameter type with no object counts as version0.
                        if (paramType.getObject() == null) {
                            paramTypeVersion = version0.class;
                        }
                        else {
                            paramTypeVersion =
                                paramType.getObject().getVersion();
                        }
                        Class<? extends Annotation> paramAnnotVersion =
                            getAnnotatedVersion(paramDecl);
                        // An unannotated parameter takes the method's version, so the parameter's
                        // type must be usable at that version.
                        if (paramAnnotVersion == null) {
                            if (!_versionUtil.isAncestor(methodVersion,
                                                        paramTypeVersion)) {
                                throw new SyntaxException("Version of method " + _obj.getClassName() +
                                                          "." + methodDecl + " (" + methodVersion + ")" +
                                                          " is not a child of the parameter's type " +
                                                          paramType.getObject().getClassName() +
                                                          " version (" + paramTypeVersion + ")" +
                                                          getDeclarationInfo(methodDecl));
                            }
                            paramVersion = methodVersion;
                        }
                        else {
                            // Only optional parameters may carry their own version. That version
                            // must be at or after both the parameter type's version and the
                            // method's version. For example, an optional parameter added at a
                            // child version of the method's version is emitted only when the
                            // target reaches that child version.
                            if (!paramType.isOptional()) {
                                throw new SyntaxException("Method " +
                                                          _obj.getClassName() + "." + methodDecl +
                                                          " has version annotation for a" +
                                                          " non-optional parameter " + paramDecl +
                                                          getDeclarationInfo(paramDecl));
                            }
                            paramVersion = paramAnnotVersion;
                            if (!_versionUtil.isAncestor(paramVersion,
                                                        paramTypeVersion)) {
                                throw new SyntaxException("Version of method parameter "
                                                          + _obj.getClassName() + "." +
                                                          methodDecl + ":" +  paramDecl + " (" +
                                                          paramVersion + ")" +
                                                          " is not a child of the paramter's type " +
                                                          paramType.getObject().getClassName() +
                                                          " version (" + paramTypeVersion + ")" +
                                                          getDeclarationInfo(paramDecl));
                            }
                            if (!_versionUtil.isAncestor(paramVersion,
                                                        methodVersion)) {
                                throw new SyntaxException("Version of method parameter "
                                                          + _obj.getClassName() + "." +
                                                          methodDecl + ":" + paramDecl + " (" +
                                                          paramVersion + ")" +
                                                          " is not a child of the methods's version (" +
                                                          methodVersion + ")" +
                                                          getDeclarationInfo(paramDecl));
                            }
                        }
                        // Hidden parameters are validated but not attached, so the method is
                        // emitted with fewer arguments at older targets.
                        if (_versionUtil
                            .isAncestor(_targetVersion, paramVersion)) {
                            EvdatixType.Parameter param =
                                new EvdatixType.Parameter(paramName, paramType, privId,
                                                        paramVersion, comment);
                            method.addParameter(param);
                        }
                    }

                    // Only class types are examined; other kinds of thrown type are skipped.
                    for (ReferenceType refType : methodDecl.getThrownTypes()) {
                        if (refType instanceof ClassType) {
                            ClassType classType = (ClassType)refType;
                            ClassDeclaration classDecl =
                                classType.getDeclaration();
                            if (classDecl == null) {
                                throw new SyntaxException("method " + _obj.getClassName() + "." + methodDecl +
                                                          " (" + methodVersion + ")" +
                                                          " throw fault of unknown class type: " + classType +
                                                          getDeclarationInfo(methodDecl));
                            }
                            // Each fault must map to a model object whose version is compatible
                            // with the method's, and it is stored as a DataObject.
                            EvdatixType.Object faultObj = getObject(classDecl);
                            if (_versionUtil
                                .isAncestor(methodVersion, faultObj.getVersion())) {
                                method.addFault((EvdatixType.DataObject)faultObj);
                            }
                            else {
                                throw new SyntaxException("Version of method " + _obj.getClassName() + "." +
                                                          methodDecl + " (" + methodVersion + ")" +
                                                          " is not a child of the fault type " +
                                                          faultObj.getClassName() + " version (" +
                                                          faultObj.getVersion() + ")" +
                                                          getDeclarationInfo(methodDecl));
                            }
                        }
                    }
                    if (isType(methodDecl, task.class)) {
                        // @task needs -Atask-return-type, whose object processInt has already set
                        // as the static task return type.
                        if (_taskTypeName == null) {
                            throw new SyntaxException("Method " + method.getQualifiedName()
                                                      + " is @task, but no task type defined" +
                                                      getDeclarationInfo(methodDecl));
                        }
                        method.setTask();
                    }
                    if (isType(methodDecl, internal.class)) {
                        method.setInternal();
                    }
                   // The method is added only when visible at the target, after all the checks
                   // above have passed.
                   if (_versionUtil.isAncestor(_targetVersion, methodVersion)) {
                       _obj.addMethod(method);
                   }
                }
            }
        }

        /**
         * Data object visitor class: adds properties to the type object
         */
        private class DataObjectVisitor extends SimpleDeclarationVisitor {
            /** EVDATIX type description of the object we're building */
            private final EvdatixType.DataObject _obj;

            /** AST declaration for the data object class */
            private final TypeDeclaration _typeDecl;

            /**
             * Create new DataObjectVisitor
             *
             * @param obj EVDATIX type to add things to
             * @param typeDecl AST class declaration of type
             */
            DataObjectVisitor(EvdatixType.DataObject obj,
                              TypeDeclaration typeDecl) {
                _obj = obj;
                _typeDecl = typeDecl;
            }

            /**
             * @see DeclarationVisitor#visitFieldDeclaration(
             *      FieldDeclaration)
             */
            @SuppressWarnings("unchecked")
            public void visitFieldDeclaration(FieldDeclaration fieldDecl) {
                // Fields inherited from a superclass, and fields of nested types reached by the
                // scan, are left to their own declaring class.
                if (fieldDecl.getDeclaringType() != _typeDecl) {
                    // Skip inherited fields
                    return;
                }

                boolean isReadonly = isType(fieldDecl, readonly.class);
                privilege priv = fieldDecl.getAnnotation
                    (privilege.class);
                String privId = priv != null ? priv.value() : null;
                // The @localizable value becomes the property's message id format; it is null when
                // the annotation is absent.
                localizable localizableTag = fieldDecl.getAnnotation
                    (localizable.class);
                String msgIdFormat = localizableTag != null ? localizableTag.value() : null;
                EvdatixTypeVisitor tv = new EvdatixTypeVisitor();
                // A parse failure is rethrown with the field's name and position, and the original
                // message is embedded through toString().
                try {
                    fieldDecl.getType().accept(tv);
                } catch (SyntaxException ex) {
                    throw new SyntaxException("Parsing field " +
                                              _obj.getClassName() + "." +
                                              fieldDecl + " caught: " +
                                              ex.toString() + getDeclarationInfo(fieldDecl));
                }
                EvdatixType type = tv.getType();

                if (type == null) {
                    throw new SyntaxException("Can't parse field declaration "
                                              + fieldDecl +
                                              getDeclarationInfo(fieldDecl));
                }
                if (isType(fieldDecl, wsdlName.class)) {
                    throw new SyntaxException("Field " +
                                              _obj.getClassName() + "." + fieldDecl +
                                              " has @wsdlName annotation" +
                                              getDeclarationInfo(fieldDecl));
                }

                // The link flags are set on the type before setFieldFlags, so both kinds of flag
                // end up on the same EvdatixType.
                if (isType(fieldDecl, link.class)) {
                    type.setLink();
                }
                if (isType(fieldDecl, linkable.class)) {
                    type.setLinkable();
                }

                setFieldFlags(fieldDecl, type);
                Class<? extends Annotation> fieldVersion =
                    getAnnotatedVersion(fieldDecl);
                // Same rule as for methods: an unannotated field takes the class version, and an
                // annotated one must be at or after it.
                if (fieldVersion == null) {
                    fieldVersion = _obj.getVersion();
                }
                else if (!_versionUtil.isAncestor(fieldVersion,
                                                  _obj.getVersion())) {
                    throw new SyntaxException("Version of field " +
                        _obj.getClassName() + "." + fieldDecl + " (" +
                        fieldVersion + ")" + " is not a child of " +
                        _obj.getClassName() + " version (" + _obj.getVersion() +
                        ")" + getDeclarationInfo(fieldDecl));
                }
                Class<? extends Annotation> typeVersion = null;
                // Fields of built-in kinds, or of java.* classes that map to null, count as
                // version0.
                if(type.getObject() != null) {
                    typeVersion = type.getObject().getVersion();
                }
                else {
                    typeVersion = version0.class;
                }
                if(!_versionUtil.isAncestor(fieldVersion, typeVersion)) {
                    throw new SyntaxException("Version of field " + _obj.getClassName() + "." +
                                              fieldDecl + " (" + fieldVersion + ")" +
                                              " is not a child of the type " +
                                              type.getObject().getClassName() + " version (" +
                                              typeVersion +")" +
                                              getDeclarationInfo(fieldDecl));
                }

                String name = fieldDecl.getSimpleName();
                String comment = fieldDecl.getDocComment();
                // The property's wire name comes from BaseXMLGenerationAp.evdatixName, and the
                // Java field name is kept separately.
                EvdatixType.DataProperty property =
                    new EvdatixType.DataProperty(_obj.getQualifiedEvdatixType(), name,
                                               BaseXMLGenerationAp.evdatixName(fieldDecl), type,
                                               isReadonly, privId, fieldVersion,
                                               msgIdFormat, comment);
                if (_versionUtil
                    .isAncestor(_targetVersion, fieldVersion)) {
                    _obj.addProperty(property);
                }
            }
        }

        /**
         * Class type/EVDATIX type mapping class using the visitor pattern
         */
        private class EvdatixTypeVisitor extends SimpleTypeVisitor {
            /** Last type visited, if any */
            private EvdatixType _type;

            /** Initialize new visitor with no type pending */
            EvdatixTypeVisitor() {
                // Fields and methods each create a new visitor, while method parameters reuse one
                // and call init() between them.
                init();
            }

            /** Reset visitor back to initial state: no pending type */
            public void init() {
                _type = null;
            }

            /** Get last type visited, or null if none */
            public EvdatixType getType() {
                return _type;
            }

            /** @see TypeVisitor#visitVoidType(VoidType) */
            public void visitVoidType(VoidType t) {
                // void is mapped so that methods returning nothing still get a non-null type.
                _type = new EvdatixType(EvdatixType.TypeId.VOID);
            }

            /** @see SimpleTypeVisitor#visitPrimitiveType(PrimitiveType) */
            public void visitPrimitiveType(PrimitiveType t) {
                // char has no evdatix type and is rejected, like any other kind not listed.
                switch (t.getKind()) {
                    case BOOLEAN: _type = new EvdatixType(EvdatixType.TypeId.BOOLEAN); break;
                    case BYTE:  _type = new EvdatixType(EvdatixType.TypeId.BYTE);  break;
                    case SHORT: _type = new EvdatixType(EvdatixType.TypeId.SHORT); break;
                    case INT:   _type = new EvdatixType(EvdatixType.TypeId.INT);   break;
                    case LONG:  _type = new EvdatixType(EvdatixType.TypeId.LONG);  break;
                    case FLOAT: _type = new EvdatixType(EvdatixType.TypeId.FLOAT); break;
                    case DOUBLE: _type = new EvdatixType(EvdatixType.TypeId.DOUBLE); break;
                    default: throw new SyntaxException("Unknown primitive type: " + t);
                }
            }

            /** @see SimpleTypeVisitor#visitClassType(ClassType) */
            public void visitClassType(ClassType t) {
                ClassDeclaration classDecl = t.getDeclaration();
                // A class with no declaration in the compilation is an error. The message points
                // at the containing type when there is one.
                if (classDecl == null) {
                    String msg = "Unknown class type: " + t;
                    if (t.getContainingType() != null) {
                        msg += getDeclarationInfo(t.getContainingType().getDeclaration());
                    }
                    throw new SyntaxException(msg);
                }
                String className = classDecl.getQualifiedName();
                // Fixed evdatix types are recognized by qualified name before any model lookup. Any
                // other class is a data object or an enum.
                if (className.equals(String.class.getName())) {
                    _type = new EvdatixType(EvdatixType.TypeId.STRING);
                } else if (className.equals(DateTime.class.getName())) {
                    _type = new EvdatixType(EvdatixType.TypeId.DATETIME);
                } else if (className.equals(TypeName.class.getName())) {
                    _type = new EvdatixType(EvdatixType.TypeId.TYPENAME);
                } else if (className.equals(MethodName.class.getName())) {
                    _type = new EvdatixType(EvdatixType.TypeId.METHODNAME);
                } else if (className.equals(PropertyPath.class.getName())) {
                    _type = new EvdatixType(EvdatixType.TypeId.PROPPATH);
                } else if (className.equals(Any.class.getName())) {
                    _type = new EvdatixType(EvdatixType.TypeId.ANY);
                } else if (className.equals(URI.class.getName())) {
                    _type = new EvdatixType(EvdatixType.TypeId.URI);
                } else if (className.equals(Binary.class.getName())) {
                    _type = new EvdatixType(EvdatixType.TypeId.BINARY);
                } else {
                    // Every other class is looked up through getObject. A java.* class other than
                    // Object yields a null object; for example java.lang.Integer becomes DATA with
                    // no object, and version checks then treat it as version0.
                    EvdatixType.Object obj = getObject(classDecl);
                    if (classDecl instanceof EnumDeclaration) {
                        // @constants enums may be declared but cannot be used as a property,
                        // parameter or return type.
                        if (isType(classDecl, constants.class)) {
                            throw new SyntaxException("Cannot reference @constants type "
                                                      + classDecl.toString() +
                                                      getDeclarationInfo(classDecl));
                        }
                        _type = new EvdatixType(EvdatixType.TypeId.ENUM, obj);
                    } else {
                        _type = new EvdatixType(EvdatixType.TypeId.DATA, obj);
                    }
                }
            }

            /** @see SimpleTypeVisitor#visitInterfaceType(InterfaceType) */
            public void visitInterfaceType(InterfaceType t) {
                InterfaceDeclaration ifaceDecl = t.getDeclaration();
                String ifaceName = ifaceDecl.getQualifiedName();
                EvdatixType.Object obj = null;
                // References to the ManagedObject root get a null object instead of the root's
                // model object. Other interfaces resolve through getObject, so a java.* interface
                // also yields null.
                if (!ifaceName.equals(ManagedObject.class.getName())) {
                    obj = getObject(ifaceDecl);
                }
                _type = new EvdatixType(EvdatixType.TypeId.MANAGED, obj);
            }

            /** @see SimpleTypeVisitor#visitArrayType(ArrayType) */
            public void visitArrayType(ArrayType t) {
                TypeMirror componentType = t.getComponentType();
                // The component type is mapped first and the same EvdatixType is then marked as an
                // array. For int[][] the inner call marks it once and this call marks it again.
                componentType.accept(this);
                _type.setArray();
            }
        }
    }

    private static void setFieldFlags(Declaration decl, EvdatixType type) {
        if (isType(decl, optional.class)) {
            type.setOptional();
        }
        if (isType(decl, secret.class)) {
            checkString(decl, type);
            type.setSecret();
        }
        if (isType(decl, list.class)) {
            checkArray(decl, type);
            type.setList();
        }
        if (isType(decl, set.class)) {
            checkArray(decl, type);
            type.setSet();
        }
        if (isType(decl, map.class)) {
            checkArray(decl, type);
            type.setMap();
        }
    }

    private static void checkArray(Declaration decl, EvdatixType type) {
        if (!type.isArray()) {
            // For example, @list on a plain String field reaches this throw, while @list on
            // String[] passes.
            throw new SyntaxException("Error: @list, @set, and @map only apply to array types" +
                                      getDeclarationInfo(decl));
        }
    }

    private static void checkString(Declaration decl, EvdatixType type) {
        // Only a single String passes; String[], int and data objects are all rejected.
        if (type.isString() && !type.isArray()) {
            return;
        }
        throw new SyntaxException("Error: @secret only supported on String" +
                                  getDeclarationInfo(decl));
    }

    /**
     * Given a list of evdatix objects, return them sorted with objects
     * at position X being the hard dependencies for objects at
     * positions greater than X.
     */
    public static ArrayList<EvdatixType.Object>
    sortObjects(Collection<EvdatixType.Object> objects) {
        // For example, if A hard-depends on B, edges[A][B] is set, B has no outgoing edge, and B
        // is emitted first. Dependencies on objects outside the collection are ignored.
        int numObjects = objects.size();
        ArrayList<EvdatixType.Object> sortedObjects =
            new ArrayList<EvdatixType.Object>();

        // Assign a mapping for each object from 0 to (numObjects - 1)
        int k = 0;
        ArrayList<EvdatixType.Object> objList = new ArrayList<EvdatixType.Object>();
        HashMap<String, Integer> objMap = new HashMap<String, Integer>();
        for (EvdatixType.Object obj : objects) {
            objList.add(obj);
            objMap.put(obj.getQualifiedEvdatixType(), k++);
        }

        // Remove one at a time the node that has no outgoing edges (no
        // dependency) from the graph.  All hard dependencies create an
        // edge between two nodes.  If an item gets removed, remove the
        // corresponding edges too.

        // Prepare the graph using adjacency matrix

        // Edge from 0 to 1 means 0 depends on 1
        boolean[][] edges = new boolean[numObjects][];
        for (int i = 0; i < numObjects; i++) {
            edges[i] = new boolean[numObjects];
            for (int j = 0; j < numObjects; j++) {
                // Java already initialises boolean arrays to false, so this loop only makes the
                // start state explicit.
                edges[i][j] = false;
            }
        }

        for (int i = 0; i < numObjects; i++) {
            for (EvdatixType.Object targetObj :
                     objList.get(i).getHardDependencies()) {
                String targetName = targetObj.getQualifiedEvdatixType();
                Integer target = objMap.get(targetName);
                if (target == null) {
                    continue;
                }
                int j = target.intValue();
                // This catches only direct two-way dependencies while the matrix is built. Longer
                // cycles are caught by the sort loop when a pass removes nothing.
                if (edges[j][i]) {
                    throw new RuntimeException
                        ("Circular dependency between " + targetName +
                         " and " + objList.get(i).getClassName());
                }
                edges[i][j] = true;
            }
        }

        // Sort

        int count = 0;
        // Each pass removes every node that currently has no outgoing edge, scanning in input
        // order. For example, with [B depends on A, A], pass one skips B, removes A and clears its
        // column, and pass two removes B, giving [A, B].
        while (count < numObjects) {
            boolean found = false;
            for (int i = 0; i < numObjects; i++) {
                // Removed slots are set to null rather than deleted, so list indexes stay aligned
                // with matrix rows and columns.
                if (objList.get(i) == null) { // Removed already
                    continue;
                }

                // Lookup whether this node has any outgoing edges.
                boolean hasDependencies = false;
                for (int j = 0; j < numObjects; j++) {
                    if (edges[i][j]) {
                        hasDependencies = true;
                        break;
                    }
                }

                // Remove the object and the associated edges if any
                if (!hasDependencies) {
                    sortedObjects.add(objList.get(i));
                    objList.set(i, null);
                    count++;
                    found = true;

                    // Clearing column i deletes every edge pointing at the removed object, which
                    // can free its dependents later in the same pass.
                    for (int j = 0; j < numObjects; j++) {
                        edges[j][i] = false;
                    }
                }
            }
            // A full pass that removed nothing means every remaining node has an outgoing edge to
            // another remaining node, so there is a cycle. The message lists all of them.
            if (!found) {
                String errMsg = "Error: Circular dependency exists:";
                for (int i = 0; i < numObjects; i++) {
                    if (objList.get(i) != null)
                        errMsg += " " + objList.get(i).getClassName();
                }
                throw new RuntimeException(errMsg);
            }
        }
        return sortedObjects;
    }


    /**
     * Unchecked error for invalid evdatix input. Messages end with getDeclarationInfo so they point
     * at the source position.
     */
    public static class SyntaxException extends RuntimeException {
        /**
         * Callers in this class build messages from getDeclarationInfo, which returns an empty
         * string when there is no declaration.
         */
        SyntaxException() {
            super();
        }

        SyntaxException(String msg) {
            super(msg);
        }
    }

    /**
     * Resolve relative filenames.
     * @param src Set of relative filenames
     * @param base Base filename
     * @return Set of resolved absolute filenames
     */
    public static Set<String> resolve(Set<String> src, String base) {
        // Resolve relative filenames
        File baseFile = null;
        // An empty base is treated like no base, so names are resolved against the working
        // directory.
        if (base != null && base.length() > 0)
            baseFile = new File(base);
        HashSet<String> dst = new HashSet<String>();
        for (String filename : src) {
            // new File with a null parent is the same as new File(filename). getCanonicalPath then
            // removes "." and ".." and resolves links, so for example "out/./Foo.java" and
            // "out/Foo.java" give the same entry.
            File file = new File(baseFile, filename);
            try {
                filename = file.getCanonicalPath();
            } catch (IOException ex) {
                // If canonicalisation fails, the absolute path is kept and a warning is printed,
                // so the name may then fail to match a canonical filename.
                filename = file.getAbsolutePath();
                System.err.println("Could not determine canonical path for " +
                                   filename + ": " + ex);
            }
            dst.add(filename);
        }
        return dst;
    }

    /**
     * Map a package name to its namespace, including substitutions.
     */
    public static String namespace(String pkg) {
        // Each dot-separated segment is mapped through -Apackage- or else capitalized, and empty
        // results are dropped. For example, "evdatix.query" with no mappings gives "Evdatix.Query". A
        // segment mapped to "" disappears.
        ArrayList<String> nsList = new ArrayList<String>();
        // split("[.]") uses a character class, so the dot is literal. A mapping is looked up for
        // each segment on its own, not for the whole package name.
        for (String ns : pkg.split("[.]")) {
            if (_packageMap.containsKey(ns))
                ns = _packageMap.get(ns);
            else
                ns = capitalize(ns);
            if (ns.length() > 0)
                nsList.add(ns);
        }
        return EvdatixEmitter.join(nsList, ".");
    }

    /**
     * Capitalize just the first character.
     * @param s string to capitalize
     * @return capitalized string
     */
    public static String capitalize(String s) {
        // Null and the empty string are returned unchanged. Otherwise only the first character is
        // upper-cased, using the default locale, so "query" becomes "Query".
        if (s == null || s.length() == 0) {
            return s;
        } else {
            return s.substring(0, 1).toUpperCase()
                + s.substring(1);
        }
    }

    /**
     * Return true if the given declaration has the given annotation,
     * else false.
     */
    private static<A extends Annotation> boolean
        isType(Declaration d, Class<A> type)
    {
        // Presence is tested by asking apt for the annotation instance; the instance's values are
        // not read.
        A annotation = d.getAnnotation(type);
        return annotation != null;
    }

    private static<A extends Annotation> void
        checkType(Declaration d, Class<A> type)
        throws SyntaxException
    {
        // Throws with the declaration's position when the annotation is missing.
        if (!isType(d, type)) {
            throw new SyntaxException(d.toString() +
                                      " must be of type " + type.getName() +
                                      getDeclarationInfo(d));
        }
    }

    /**
     * A type is a evdatix type unless it or any type that encloses it is a version declaration. Any
     * other type counts, whatever its annotations. This requires _versionUtil, which is created
     * with EvdatixAp.
     */
    public boolean isEvdatixType(TypeDeclaration typeDecl) {
        while (typeDecl != null) {
            // Each enclosing level is tested by its binary name. For example, a type
            // p.version$v1$Inner is rejected because its container p.version$v1 is a known
            // version.
            if (_versionUtil.isVersion(getBinaryName(typeDecl))) {
                return false;
            }
            typeDecl = typeDecl.getDeclaringType();
        }
        return true;
    }

    public VersionUtil getVersionUtil() {
        return _versionUtil;
    }

    public ServiceUtil getServiceUtil() {
        return _serviceUtil;
    }

    protected Class<? extends Annotation> getTargetVersion() {
        return _targetVersion;
    }

    @SuppressWarnings("unchecked")
    protected Class<? extends Annotation> getAnnotatedVersion
        (Declaration decl) {
        // Tests every known version annotation on the declaration. None gives null, and the caller
        // then falls back to its own version or a default. Writing version0 explicitly, or writing
        // two versions, is a syntax error.
        Class<? extends Annotation> returnVersion = null;
        for (Class<? extends Annotation> iterVersion :
                 _versionUtil.getVersions()) {
            if (isType(decl, iterVersion)) {
                if (iterVersion == version0.class) {
                    throw new SyntaxException("Declaration" + decl +
                        ": evdatix.version.version0 can only be implicit" +
                        getDeclarationInfo(decl));
                }
                if (returnVersion != null) {
                    throw new SyntaxException("Declaration " + decl +
                        ": only one version can be set" +
                        getDeclarationInfo(decl));
                }
                returnVersion = iterVersion;
            }
        }
        return returnVersion;
    }

    private Class<? extends Annotation> getEffectiveVersion
        (Class<? extends Annotation> version, TypeDeclaration decl) {
        // version0 is replaced by the default version for the declaration's name; any other
        // version is returned unchanged.
        Class<? extends Annotation> returnVersion = version;
        if (version.equals(version0.class)) {
            returnVersion = getDefaultVersion(decl);
        }
        return returnVersion;
    }

    /**
     * Get the default version for a type without a version annotation
     */
    protected Class<? extends Annotation> getDefaultVersion
        (TypeDeclaration decl) {
        Class<? extends Annotation> returnVersion = null;

        // The built-in rules go by name prefix, and the more specific evdatix.query and
        // evdatix.reflect cases are tested before "evdatix.".
        if (decl.getQualifiedName().startsWith
        ("evdatix.query")) {
            // Special case for query
            returnVersion = version1.class;
        } else if (decl.getQualifiedName().startsWith
            ("evdatix.reflect")) {
            // Special case for reflect
            returnVersion = evdatix.reflect.version.version1.class;
        } else if (decl.getQualifiedName().startsWith
        ("evdatix.")) {
            // For remaining evdatix package, default version is
            // evdatix version 0
            returnVersion = evdatix.version.version0.class;
        }

        // A matching prefix determines the default version, overriding
        // the cases above
        for (String prefix:     _prefixDefaultVersionMap.keySet()) {
            if (decl.getQualifiedName().startsWith(prefix)) {
                returnVersion = _prefixDefaultVersionMap.get(prefix);
                break;
            }
        }
        // A type outside every built-in prefix and every -Aver-prefix- prefix has no default,
        // which stops processing.
        if (returnVersion == null) {
            throw new RuntimeException("Declaration " + decl + ": does not have any default version");
        }
        return returnVersion;
    }

    /**
     * This is the name of nested class as defined in JavaDoc for
     * Class.getName. Use case is to find out if a class is a nested
     * class under version tree or not.
     */
    private String getBinaryName(TypeDeclaration td) {
        TypeDeclaration declaringType = td.getDeclaringType();
        if (declaringType != null) {
            // Each nesting level adds "$" and the simple name, for example "p.Outer.Inner" gives
            // "p.Outer$Inner", the form that Class.getName and Class.forName use.
            return getBinaryName(declaringType) + "$" + td.getSimpleName();
        } else {
            return td.getQualifiedName();
        }
    }

    public EvdatixType.Object getObject(TypeDeclaration typeDecl) {
        // This uses the static processor from the latest getProcessorFor call. It can run only
        // once that call has happened, and it finds objects only after process() has filled the
        // maps.
        if (_evdatixAp == null) {
            throw new RuntimeException
                ("EvdatixApf.getObject called too early");
        }
        return _evdatixAp.getObject(typeDecl);
    }

    public static String getDeclarationInfo(Declaration decl) {
        // Returning an empty string lets callers append this to a message even when no declaration
        // is at hand.
        if (decl == null) {
            return "";
        }
        return " in " + decl.getPosition();
    }
}
