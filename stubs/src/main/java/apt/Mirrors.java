/*
 * Stand-in for the apt host's com.sun.mirror implementation (the tool is gone from Java; only the
 * mirror API jar is served). It wraps javac's javax.lang.model elements and types, during one
 * annotation-processing round, in com.sun.mirror proxies. Only the members the evdatix compiler and
 * the API jar's scanners call are implemented; any other member throws
 * UnsupportedOperationException.
 */
package apt;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Filer;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.declaration.*;
import com.sun.mirror.type.*;
import com.sun.mirror.util.DeclarationVisitor;
import com.sun.mirror.util.SourcePosition;
import com.sun.mirror.util.TypeVisitor;
import com.sun.mirror.util.Types;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.TreePath;
import com.sun.source.util.Trees;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.processing.ProcessingEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.PackageElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.TypeKind;
import javax.lang.model.util.Elements;
import javax.lang.model.util.ElementFilter;

final class Mirrors {
   private final Elements _elems;
   private final javax.lang.model.util.Types _types;
   private final Trees _trees;
   private final Report _report;
   /** One wrapper per element (the compiler compares declarations with == and keys maps by them). */
   private final Map<Element, Declaration> _decls = new HashMap<>();
   /** One wrapper per package name that has no element (an intermediate package holding no types). */
   private final Map<String, PackageDeclaration> _emptyPackages = new HashMap<>();
   /** One annotation proxy per element and annotation type (the compiler compares them with ==). */
   private final Map<List<Object>, Annotation> _annotations = new HashMap<>();

   /** Where Messager output and the error count go. */
   interface Report {
      void print(String kind, SourcePosition pos, String msg);
   }

   Mirrors(ProcessingEnvironment env, Report report) {
      _elems = env.getElementUtils();
      _types = env.getTypeUtils();
      _trees = Trees.instance(env);
      _report = report;
   }

   /** The environment handed to the factory: the input types (with their nested types) and options. */
   AnnotationProcessorEnvironment environment(Collection<? extends Element> roots,
                                              Map<String, String> options) {
      List<TypeDeclaration> input = new ArrayList<>();
      addTypes(ElementFilter.typesIn(roots), input);
      Messager messager = proxy(Messager.class, (p, m, a) -> {
         // printError / printWarning / printNotice, with or without a position first
         if (!m.getName().startsWith("print")) {
            return unsupported(m);
         }
         _report.print(m.getName().substring(5).toLowerCase(),
                       a.length == 2 ? (SourcePosition)a[0] : null, (String)a[a.length - 1]);
         return null;
      });
      Filer filer = proxy(Filer.class, (p, m, a) -> switch (m.getName()) {
         // createTextFile(location, "", file, charset): the file is taken as given
         case "createTextFile" -> {
            // The location, the package and the charset name (a[3]) are ignored. The path is
            // opened as is, resolved against the working directory when relative, and written with
            // FileWriter's default charset. Apt's Filer instead places the file under the source
            // or class output directory named by the location and writes in the requested charset.
            File file = (File)a[2];
            file.getAbsoluteFile().getParentFile().mkdirs();
            yield new PrintWriter(new FileWriter(file));
         }
         default -> unsupported(m);
      });
      Types types = proxy(Types.class, (p, m, a) -> switch (m.getName()) {
         // Any type arguments passed after the declaration are ignored. Javac is called with none,
         // so a generic type comes back as its raw type, whereas apt applies the arguments it is
         // given.
         case "getDeclaredType" -> type(_types.getDeclaredType((TypeElement)unwrapElement(a[0])));
         case "isSubtype" -> _types.isSubtype(unwrapType(a[0]), unwrapType(a[1]));
         default -> unsupported(m);
      });
      return proxy(AnnotationProcessorEnvironment.class, (p, m, a) -> switch (m.getName()) {
         case "getOptions" -> options;
         case "getMessager" -> messager;
         case "getFiler" -> filer;
         case "getTypeUtils" -> types;
         case "getTypeDeclarations" -> input;
         case "getTypeDeclaration" -> typeDeclaration((String)a[0]);
         case "getPackage" -> packageDeclaration((String)a[0]);
         default -> unsupported(m);
      });
   }

   private void addTypes(Collection<TypeElement> types, List<TypeDeclaration> out) {
      for (TypeElement t : types) {
         out.add((TypeDeclaration)declaration(t));
         addTypes(ElementFilter.typesIn(t.getEnclosedElements()), out);
      }
   }

   /** By binary name (Class.getName(): "$" before a nested type's name); class path types too. */
   private Declaration typeDeclaration(String name) {
      TypeElement t = _elems.getTypeElement(name);
      if (t == null) {
         t = _elems.getTypeElement(name.replace('$', '.'));
      }
      return t == null ? null : declaration(t);
   }

   private PackageDeclaration packageDeclaration(String name) {
      PackageElement pkg = _elems.getPackageElement(name);
      if (pkg != null) {
         return (PackageDeclaration)declaration(pkg);
      }
      // Every name that has no package element gets a wrapper here, even one that names no package
      // at all. Apt's getPackage returns null for a package it cannot find.
      return _emptyPackages.computeIfAbsent(name, n -> proxy(PackageDeclaration.class,
            (p, m, a) -> switch (m.getName()) {
               case "getQualifiedName", "toString" -> n;
               case "getSimpleName" -> n.substring(n.lastIndexOf('.') + 1);
               case "getAnnotation", "getDocComment", "getPosition" -> null;
               case "equals" -> p == a[0];
               case "hashCode" -> System.identityHashCode(p);
               default -> unsupported(m);
            }));
   }

   /** The wrapper of an element, made once; its mirror interface follows the element's kind. */
   Declaration declaration(Element e) {
      Declaration d = _decls.get(e);
      if (d == null) {
         d = (Declaration)proxy(declarationInterface(e), new DeclarationHandler(e));
         _decls.put(e, d);
      }
      return d;
   }

   private static Class<?> declarationInterface(Element e) {
      switch (e.getKind()) {
         case PACKAGE: return PackageDeclaration.class;
         case ENUM: return EnumDeclaration.class;
         case CLASS: case RECORD: return ClassDeclaration.class;
         case INTERFACE: return InterfaceDeclaration.class;
         case ANNOTATION_TYPE: return AnnotationTypeDeclaration.class;
         case ENUM_CONSTANT: return EnumConstantDeclaration.class;
         case FIELD: return FieldDeclaration.class;
         case PARAMETER: return ParameterDeclaration.class;
         case CONSTRUCTOR: return ConstructorDeclaration.class;
         case TYPE_PARAMETER: return TypeParameterDeclaration.class;
         case METHOD:
            return e.getEnclosingElement().getKind() == ElementKind.ANNOTATION_TYPE
                  ? AnnotationTypeElementDeclaration.class : MethodDeclaration.class;
         default: throw new UnsupportedOperationException("element kind " + e.getKind());
      }
   }

   private final class DeclarationHandler implements InvocationHandler {
      final Element _e;

      DeclarationHandler(Element e) {
         _e = e;
      }

      public Object invoke(Object p, Method m, Object[] a) throws Throwable {
         switch (m.getName()) {
            case "getSimpleName": return _e.getSimpleName().toString();
            case "getQualifiedName":
               return _e instanceof TypeElement ? ((TypeElement)_e).getQualifiedName().toString()
                                                : ((PackageElement)_e).getQualifiedName().toString();
            case "getDocComment": return _elems.getDocComment(_e);
            case "getAnnotation": return annotation(_e, (Class<?>)a[0]);
            case "getModifiers": return modifiers(_e);
            case "getPosition": return position(_e);
            case "accept": visit(DeclarationVisitor.class, p, a[0]); return null;
            case "getPackage": return declaration(_elems.getPackageOf(_e));
            case "getDeclaringType":
               Element outer = _e.getEnclosingElement();
               return outer instanceof TypeElement ? declaration(outer) : null;
            case "getFields": return members(ElementFilter.fieldsIn(_e.getEnclosedElements()));
            case "getEnumConstants":
               return members(_e.getEnclosedElements().stream()
                              .filter(x -> x.getKind() == ElementKind.ENUM_CONSTANT).toList());
            case "getMethods": return members(ElementFilter.methodsIn(_e.getEnclosedElements()));
            case "getConstructors":
               return members(ElementFilter.constructorsIn(_e.getEnclosedElements()));
            case "getNestedTypes": return members(ElementFilter.typesIn(_e.getEnclosedElements()));
            case "getFormalTypeParameters":
               return members(_e instanceof TypeElement ? ((TypeElement)_e).getTypeParameters()
                                                        : ((ExecutableElement)_e).getTypeParameters());
            case "getSuperinterfaces": return types(((TypeElement)_e).getInterfaces());
            case "getSuperclass":
               javax.lang.model.type.TypeMirror sup = ((TypeElement)_e).getSuperclass();
               return sup.getKind() == TypeKind.NONE ? null : type(sup);
            case "getParameters": return members(((ExecutableElement)_e).getParameters());
            case "getThrownTypes": return types(((ExecutableElement)_e).getThrownTypes());
            case "getReturnType": return type(((ExecutableElement)_e).getReturnType());
            case "getType": return type(_e.asType());
            case "equals": return p == a[0];
            case "hashCode": return _e.hashCode();
            case "toString": return _e.toString();
            default: return unsupported(m);
         }
      }
   }

   /** Members written in the source (or class file): javac's implicit ones (values(), default
       constructors...) are left out. */
   private List<Object> members(List<? extends Element> elements) {
      List<Object> out = new ArrayList<>();
      for (Element x : elements) {
         if (_elems.getOrigin(x) == Elements.Origin.EXPLICIT) {
            out.add(declaration(x));
         }
      }
      return out;
   }

   private static Collection<Modifier> modifiers(Element e) {
      Set<Modifier> out = new LinkedHashSet<>();
      for (javax.lang.model.element.Modifier m : e.getModifiers()) {
         for (Modifier mm : Modifier.values()) {
            if (mm.name().equals(m.name())) {
               out.add(mm);
            }
         }
      }
      return out;
   }

   /** File, line and column of the declaration's start in its source; null for class-path ones. */
   private SourcePosition position(Element e) {
      TreePath path = _trees.getPath(e);
      if (path == null) {
         return null;
      }
      CompilationUnitTree unit = path.getCompilationUnit();
      long start = _trees.getSourcePositions().getStartPosition(unit, path.getLeaf());
      return new Position(new File(unit.getSourceFile().toUri()),
                          (int)unit.getLineMap().getLineNumber(start),
                          (int)unit.getLineMap().getColumnNumber(start));
   }

   record Position(File file, int line, int column) implements SourcePosition {
      @Override
      public String toString() {
         return file + ":" + line;
      }
   }

   /**
    * javac's annotation proxy behind one proxy per element and annotation type. Class-valued
    * members throw the mirror API's MirroredType(s)Exception, as under apt; nested annotations are
    * wrapped the same way.
    */
   private Annotation annotation(Element e, Class<?> type) {
      List<Object> key = List.of(e, type);
      if (!_annotations.containsKey(key)) {
         @SuppressWarnings("unchecked")
         Annotation javac = e.getAnnotation((Class<? extends Annotation>)type);
         _annotations.put(key, javac == null ? null : wrapAnnotation(javac));
      }
      return _annotations.get(key);
   }

   private Annotation wrapAnnotation(Annotation javac) {
      Class<? extends Annotation> type = javac.annotationType();
      return (Annotation)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
            (p, m, a) -> {
               if (m.getName().equals("equals")) {
                  return p == a[0];
               }
               Object value;
               try {
                  value = m.invoke(javac, a);
               } catch (InvocationTargetException ex) {
                  Throwable t = ex.getCause();
                  if (t instanceof javax.lang.model.type.MirroredTypeException) {
                     throw new MirroredTypeException(
                           type(((javax.lang.model.type.MirroredTypeException)t).getTypeMirror()));
                  }
                  if (t instanceof javax.lang.model.type.MirroredTypesException) {
                     throw new MirroredTypesException(
                           types(((javax.lang.model.type.MirroredTypesException)t).getTypeMirrors()));
                  }
                  throw t;
               }
               if (value instanceof Annotation) {
                  return wrapAnnotation((Annotation)value);
               }
               if (value instanceof Annotation[]) {
                  Object[] wrapped = (Object[])Array.newInstance(value.getClass().getComponentType(),
                                                                 ((Object[])value).length);
                  for (int i = 0; i < wrapped.length; i++) {
                     wrapped[i] = wrapAnnotation(((Annotation[])value)[i]);
                  }
                  return wrapped;
               }
               return value;
            });
   }

   /** A type wrapper; its mirror interface follows the type's kind (and a declared type's element). */
   TypeMirror type(javax.lang.model.type.TypeMirror t) {
      return (TypeMirror)proxy(typeInterface(t), new TypeHandler(t));
   }

   private List<TypeMirror> types(List<? extends javax.lang.model.type.TypeMirror> ts) {
      List<TypeMirror> out = new ArrayList<>();
      for (javax.lang.model.type.TypeMirror t : ts) {
         out.add(type(t));
      }
      return out;
   }

   private Class<?> typeInterface(javax.lang.model.type.TypeMirror t) {
      switch (t.getKind()) {
         case ARRAY: return ArrayType.class;
         case VOID: case NONE: return VoidType.class;
         case TYPEVAR: return TypeVariable.class;
         case WILDCARD: return WildcardType.class;
         case DECLARED: case ERROR:
            switch (_types.asElement(t).getKind()) {
               case ENUM: return EnumType.class;
               case INTERFACE: return InterfaceType.class;
               case ANNOTATION_TYPE: return AnnotationType.class;
               default: return ClassType.class;
            }
         default:
            if (t.getKind().isPrimitive()) {
               return PrimitiveType.class;
            }
            throw new UnsupportedOperationException("type kind " + t.getKind());
      }
   }

   private final class TypeHandler implements InvocationHandler {
      final javax.lang.model.type.TypeMirror _t;

      TypeHandler(javax.lang.model.type.TypeMirror t) {
         _t = t;
      }

      public Object invoke(Object p, Method m, Object[] a) throws Throwable {
         switch (m.getName()) {
            case "accept": visit(TypeVisitor.class, p, a[0]); return null;
            case "getDeclaration": return declaration(_types.asElement(_t));
            case "getContainingType":
               Element outer = _types.asElement(_t).getEnclosingElement();
               return outer instanceof TypeElement ? type(_types.erasure(outer.asType())) : null;
            case "getComponentType": return type(((javax.lang.model.type.ArrayType)_t).getComponentType());
            case "getKind": return PrimitiveType.Kind.valueOf(_t.getKind().name());
            case "equals":
               return a[0] != null && Proxy.isProxyClass(a[0].getClass())
                     && Proxy.getInvocationHandler(a[0]) instanceof TypeHandler
                     && _types.isSameType(_t, unwrapType(a[0]));
            case "hashCode": return _t.toString().hashCode();
            case "toString": return _t.toString();
            default: return unsupported(m);
         }
      }
   }

   /** Calls visitor.visit<Interface>(wrapper), e.g. visitClassDeclaration or visitArrayType. */
   private static void visit(Class<?> visitorType, Object wrapper, Object visitor) throws Throwable {
      Class<?> mirror = wrapper.getClass().getInterfaces()[0];
      try {
         visitorType.getMethod("visit" + mirror.getSimpleName(), mirror).invoke(visitor, wrapper);
      } catch (InvocationTargetException ex) {
         throw ex.getCause();
      }
   }

   private static Element unwrapElement(Object declaration) {
      return ((DeclarationHandler)Proxy.getInvocationHandler(declaration))._e;
   }

   private static javax.lang.model.type.TypeMirror unwrapType(Object mirror) {
      return ((TypeHandler)Proxy.getInvocationHandler(mirror))._t;
   }

   @SuppressWarnings("unchecked")
   private static <T> T proxy(Class<T> type, InvocationHandler handler) {
      return (T)Proxy.newProxyInstance(Mirrors.class.getClassLoader(), new Class<?>[] { type }, handler);
   }

   private static Object unsupported(Method m) {
      throw new UnsupportedOperationException(m.getDeclaringClass().getSimpleName() + "." + m.getName()
                                              + " is not in the apt stand-in");
   }
}
