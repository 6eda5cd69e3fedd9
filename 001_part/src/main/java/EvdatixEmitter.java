/*
 * Abstract base for code generators that build each output file as text in memory, with
 * indentation and blank-line tracking, and then write it through the annotation-processing Filer.
 * A subclass opens a buffer with beginFile, appends text through emitLine, emitPartial, emitGap
 * and emitList, shifting depth with indent and unindent, and finishes with endFile, which skips
 * the write when the file on disk already holds the same text. The shouldGenerateFor overloads
 * decide whether an object, method, property or parameter is emitted. They do this either by
 * finding the matching declaration and passing it to EmitterUtils.shouldEmit with the two hide
 * flags, or by comparing versions through the VersionUtil given to setVersionInfo.
 */
import com.sun.mirror.apt.Filer;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import evdatix.DataObject;
import evdatix.ManagedObject;
import evdatix.MethodFault;
import evdatix.RuntimeFault;

public abstract class EvdatixEmitter
{
   /**
    * Nesting depth used by doIndent, written as three spaces per level at the start of each line.
    */
   private int _indent;
   private final String _eol;
   private final Filer _filer;
   private String _filename;
   private StringBuffer _buffer;
   /**
    * Static and filled on first use by isBuiltin, so all emitter instances share one set.
    */
   protected static HashSet<String> _builtins;
   /**
    * _newline is true when the next append starts a fresh line and needs indentation; _gap is true
    * when the last line ended was blank, so emitGap does not stack blank lines.
    */
   private boolean _newline, _gap;
   private VersionUtil _versionUtil;
   private ServiceUtil _serviceUtil;
   private EvdatixApf _evdatixApf;
   private boolean _hideInternalDecls = true;
   private boolean _hideUndocumentedDecls = true;

   abstract public void emitObjects(ArrayList<EvdatixType.Object> objectList);

   /**
    * Starts in the line-start and gap state, so an emitGap before any text adds nothing.
    */
   EvdatixEmitter(Filer filer)
   {
      _indent = 0;
      _eol = System.getProperty("line.separator");
      _filer = filer;
      _filename = null;
      _newline = true;
      _gap = true;
   }

   /**
    * Opens the buffer at once, so the subclass must end with endFile to write it.
    */
   EvdatixEmitter(Filer filer, String filename)
   {
      this(filer);
      beginFile(filename);
   }

   public void setEvdatixApf(EvdatixApf evdatixApf)
   {
      _evdatixApf = evdatixApf;
   }

   public EvdatixApf getEvdatixApf()
   {
      return _evdatixApf;
   }

   public void setHideInternalDecls(boolean hide)
   {
      _hideInternalDecls = hide;
   }

   public boolean hideInternalDecls()
   {
      return _hideInternalDecls;
   }

   public void setHideUndocumentedDecls(boolean hide)
   {
      _hideUndocumentedDecls = hide;
   }

   public boolean hideUndocumentedDecls()
   {
      return _hideUndocumentedDecls;
   }

   /**
    * Matches by simple name only. A second match throws IllegalStateException, which is rethrown
    * so an ambiguous name stops the run, while any other exception is swallowed. A null object, a
    * missing declaration, no match or a failed lookup all print the warning and return false.
    */
   public boolean shouldGenerateFor(EvdatixType.Object obj, EvdatixType.Method evdatixMethod)
   {
      if (obj != null) {
         try {
            TypeDeclaration decl = obj.getTypeDeclaration();
            if (decl != null) {
               Collection<? extends MethodDeclaration> methods = decl.getMethods();
               MethodDeclaration found = null;
               for (MethodDeclaration method : methods) {
                  if (method.getSimpleName().equals(evdatixMethod.getName())) {
                     if (found != null) {
                        throw new IllegalStateException(String.format(
                           "Found multiple methods matching " +
                           "%1$s.%2$s", obj.getQualifiedEvdatixType(),
                           evdatixMethod.getName()));
                     }
                     found = method;
                  }
               }
               if (found != null) {
                  return shouldEmit(found);
               }
            }
         }
         catch (IllegalStateException e) {
            throw e;
         }
         catch (Exception e) {
         }
      }

      // Always print a message if we get here.
      System.out.println(String.format("WARNING: Unable to find method " +
         "matching %1$s.%2$s",
         obj == null ? null : obj.getQualifiedEvdatixType(),
         evdatixMethod.getName()));
      return false;
   }

   /**
    * The first zero-parameter method named after the property decides. If none is found or the
    * lookup throws, the answer falls back to the whole object's visibility.
    */
   public boolean shouldGenerateFor(EvdatixType.Object obj, EvdatixType.Property prop)
   {
      try {
         TypeDeclaration decl = obj.getTypeDeclaration();
         if (decl != null) {
            Collection<? extends MethodDeclaration> methods = decl.getMethods();
            for (MethodDeclaration method : methods) {
               int numParams = method.getParameters().size();
               if (numParams == 0 &&
                   method.getSimpleName().equals(prop.getName())) {
                  return shouldEmit(method);
               }
            }
         }
      }
      catch(Exception e) {
      }
      return shouldGenerateFor(obj);
   }

   // Check if the parameter's version is included in the target version
   public boolean shouldGenerateFor(EvdatixType.Parameter param)
   {
      if (param.getVersion() == null) {
         // Assume the parameter should be emitted if it is
         // not versioned
         return true;
      }
      // setVersionInfo must have been called before a versioned parameter is checked, since
      // _versionUtil is used without a null check.
      return _versionUtil.isAncestor(_versionUtil.getTargetVersion(),
                                     param.getVersion());
   }

   public boolean shouldGenerateFor(EvdatixType.Object obj)
   {
      TypeDeclaration decl = obj.getTypeDeclaration();
      return shouldEmit(decl);
   }

   boolean shouldEmit(Declaration d)
   {
      return EmitterUtils.shouldEmit(d,
                                     _evdatixApf,
                                     _hideInternalDecls,
                                     _hideUndocumentedDecls);
   }

   public void setVersionInfo(VersionUtil versionUtil)
   {
      _versionUtil = versionUtil;
   }

   public VersionUtil getVersionInfo()
   {
      return _versionUtil;
   }

   public void setServiceUtil(ServiceUtil serviceUtil)
   {
      _serviceUtil = serviceUtil;
   }

   public ServiceUtil getServiceUtil()
   {
      return _serviceUtil;
   }


   /**
    * Resets depth and line state so every file starts at column zero in the gap state.
    */
   protected void beginFile(String filename)
   {
      if (_filename != null || _buffer != null) {
         throw new RuntimeException("beginFile called twice without endFile");
      }
      _indent = 0;
      _filename = filename;
      _buffer = new StringBuffer();
      _newline = true;
      _gap = true;
   }

   protected void endFile()
   {
      if (_filename == null || _buffer == null) {
         throw new RuntimeException("endFile called without beginFile");
      }

      boolean unchanged = false;
      String buffer = _buffer.toString();
      File file = new File(_filename);
      // A missing file reports length 0, so only an empty buffer goes on to the read, which then
      // fails and is treated as changed.
      int size = (int)file.length();

      // If the file size and size of the new string are the same,
      // then it is likely the files are identical.  We only write the file
      // when it is different from the one that is already on disk.
      if (size == _buffer.length()) {
         try {
            FileReader reader = new FileReader(file);
            char[] data = new char[size];
            reader.read(data, 0, size);
            reader.close();
            String contents = new String(data);
            if (contents.equals(buffer)) {
               unchanged = true;
            }
         }
         catch (IOException e) {
            System.err.println("Couldn't read source file " + _filename +
                               " -- assuming changed");
         }
      }

      if (!unchanged) {
         try {
            // Written into the source tree with an empty package, at the path given to beginFile.
            PrintWriter writer = _filer.createTextFile(
                  Filer.Location.SOURCE_TREE, "", file, null);
            writer.print(buffer);
            writer.close();
         }
         catch (IOException e) {
            String msg = "Couldn't create file " + _filename + ": " +
                         e.getMessage();
            throw new RuntimeException(msg);
         }
      }

      // Clearing both fields is what lets the next beginFile pass its check.
      _buffer = null;
      _filename = null;
   }

   protected void indent()
   {
      _indent++;
   }

   protected void unindent()
   {
      _indent--;
   }

   /**
    * Only the first append on a line gets indentation; at depth 2 that is six spaces, and later
    * appends on the same line add none.
    */
   private void doIndent()
   {
      if (_newline) {
         int indent = _indent;
         while (--indent >= 0) {
            _buffer.append("   ");
         }
         _newline = false;
      }
   }

   private void endLine()
   {
      // An empty line (ended right after another) counts as a gap
      _gap = _newline;
      _buffer.append(_eol);
      _newline = true;
   }

   private void format(String s)
   {
      doIndent();
      _buffer.append(s);
      endLine();
   }

   /**
    * The separator is used as a regular expression, and each piece becomes its own indented line.
    */
   private void formatLines(String s)
   {
      for (String line : s.split(_eol)) {
         format(line);
      }
   }

   protected void emitGap()
   {
      if (!_gap) {
         endLine();
      }
   }

   protected void emitLine()
   {
      endLine();
   }

   protected void emitLine(String s)
   {
      emitPartial(s);
      endLine();
   }

   protected void emitLine(String... strs)
   {
      emitPartial(strs);
      endLine();
   }

   protected void emitPartial(String s)
   {
      doIndent();
      _buffer.append(s);
   }

   protected void emitPartial(String... strs)
   {
      if (strs != null) {
         doIndent();
         for (String s : strs) {
            _buffer.append(s);
         }
      }
   }

   /**
    * The separator goes before every element but the first. With endLine true, each element ends
    * its own line, so ["a","b"] with "," gives the lines "a" and ",b".
    */
   protected void emitList(ArrayList<String> list, String sep, boolean endLine)
   {
      boolean first = true;
      for (String elt : list) {
         if (!first) {
            emitPartial(sep);
         }
         emitPartial(elt);
         if (endLine) {
            emitLine();
         }
         first = false;
      }
   }

   /**
    * "foo" becomes "Foo"; a null or empty string is returned unchanged.
    */
   protected static String capitalize(String s)
   {
      if (s == null || s.length() == 0) {
         return s;
      }
      return s.substring(0,1).toUpperCase() + s.substring(1);
   }

   protected static String qq(String s)
   {
      return "\"" + s + "\"";
   }

   /**
    * Elements are appended through their toString; [1,2,3] with ", " gives "1, 2, 3", and an empty
    * collection gives "".
    */
   protected static String join(Collection<?> list, String sep)
   {
      StringBuilder sbuf = new StringBuilder();
      boolean first = true;
      for (Object elt : list) {
         if (!first) {
            sbuf.append(sep);
         }
         sbuf.append(elt);
         first = false;
      }
      return sbuf.toString();
   }

   /**
    * Compares the object's qualified name with the class names of the four evdatix base types.
    */
   protected static boolean isBuiltin(EvdatixType.Object obj)
   {
      if (_builtins == null) {
         _builtins = new HashSet<String>();
         _builtins.add(MethodFault.class.getName());
         _builtins.add(RuntimeFault.class.getName());
         _builtins.add(DataObject.class.getName());
         _builtins.add(ManagedObject.class.getName());
      }
      return _builtins.contains(obj.getQualifiedEvdatixType());
   }
   
   protected String getFilename()
   {
      return _filename;
   }
   
   private String getLineSeparator()
   {
       return _eol;
   }
}
