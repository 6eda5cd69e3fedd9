/*
 * Checks the GObject C emitters against the example: headers written into a folder, a single C
 * implementation file, and the header of a derived managed type that has nested types. Each test
 * runs the Apt helper, asserts exit 0, reads files with the platform line separator folded to \n,
 * and checks expected fragments with assertContains.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The GObject C emitters on the README example: -Aheader-dir and -Ac, with an -Ac-include. */
public class GObjectEmitterTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void headersDeclareTheExampleTypesAndOperations() throws IOException {
      // The headers go straight into the temporary root, under their package path.
      File dir = tmp.getRoot();
      // -Ac-include adds an extra include line to the generated output.
      Apt.Result result = Apt.example("-Aheader-dir=" + dir, "-Ac-include=acme/extra.h");
      assertEquals(result.output, 0, result.exit);

      String color = read(new File(dir, "Com/Acme/Color.h"));
      // Each enum header has an include guard, one prefixed constant per value, and a get_type
      // declaration.
      assertContains(color, "#ifndef COM_ACME_COLOR_H", "COM_ACME_COLOR_RED,",
                     "COM_ACME_COLOR_BLUE,", "} ComAcmeColor;", "GType com_acme_color_get_type (void);");
      // WidgetSpec.h includes Color.h because a field uses that enum. Strings map to gchar *, int
      // to gint32, arrays to GPtrArray * and dates to GDateTime *.
      assertContains(read(new File(dir, "Com/Acme/WidgetSpec.h")),
                     "#include \"Com/Acme/Color.h\"", "struct _ComAcmeWidgetSpec {", "gchar *key;",
                     "gint32 size;", "ComAcmeColor *color;", "GPtrArray *tags;", "GDateTime *created;",
                     "void com_acme_widget_spec_free (ComAcmeWidgetSpec *self);");
      assertContains(read(new File(dir, "Com/Acme/WidgetFault.h")), "gchar *reason;",
                     "GQuark com_acme_widget_fault_error_quark (void);");
      // Widget.h forward-declares WidgetSpec with a typedef instead of including it. Each getter
      // appears twice: as a class vtable slot and as a public function. Methods return gboolean
      // and report failure through GError.
      assertContains(read(new File(dir, "Com/Acme/Widget.h")),
                     "#include \"acme/extra.h\"",
                     "typedef struct _ComAcmeWidgetSpec ComAcmeWidgetSpec;",
                     "G_DECLARE_DERIVABLE_TYPE (ComAcmeWidget, com_acme_widget, COM_ACME, WIDGET, GObject)",
                     "ComAcmeWidgetSpec *(*get_spec) (ComAcmeWidget *self, GError **error);",
                     "ComAcmeWidgetSpec *com_acme_widget_get_spec (ComAcmeWidget *self, GError **error);",
                     "GPtrArray *com_acme_widget_get_labels (ComAcmeWidget *self, GError **error);",
                     "gboolean com_acme_widget_reconfigure (ComAcmeWidget *self, ComAcmeWidgetSpec *spec, "
                        + "ComAcmeWidget *peer, GError **error);",
                     "gboolean com_acme_widget_destroy (ComAcmeWidget *self, GError **error);");
   }

   @Test
   public void implementationDefinesTheExampleTypesAndOperations() throws IOException {
      // newFile creates the file empty beforehand, and the emitter then writes over it.
      File file = tmp.newFile("acme.c");
      Apt.Result result = Apt.example("-Ac=" + file, "-Ac-include=acme/extra.h");
      assertEquals(result.output, 0, result.exit);

      // The copy duplicates a string only when it is non-null, and free unrefs arrays that are
      // set. Widget is abstract, and each public function dispatches through its klass vtable
      // slot.
      assertContains(read(file), "#include \"acme/extra.h\"", "#include \"Com/Acme/Widget.h\"",
                     "{ COM_ACME_COLOR_GREEN, \"COM_ACME_COLOR_GREEN\", \"green\" },",
                     "g_enum_register_static (\"ComAcmeColor\", values)",
                     "G_DEFINE_BOXED_TYPE (ComAcmeWidgetSpec, com_acme_widget_spec, "
                        + "com_acme_widget_spec_copy, com_acme_widget_spec_free)",
                     "copy->key = self->key ? g_strdup (self->key) : NULL;",
                     "if (self->tags) g_ptr_array_unref (self->tags);",
                     "G_DEFINE_QUARK (com-acme-widget-fault-error-quark, com_acme_widget_fault_error)",
                     "G_DEFINE_ABSTRACT_TYPE (ComAcmeWidget, com_acme_widget, G_TYPE_OBJECT)",
                     "\ncom_acme_widget_get_spec (ComAcmeWidget *self, GError **error)\n{",
                     "\ncom_acme_widget_get_labels (ComAcmeWidget *self, GError **error)\n{",
                     "\ncom_acme_widget_reconfigure (ComAcmeWidget *self, ComAcmeWidgetSpec *spec, "
                        + "ComAcmeWidget *peer, GError **error)\n{",
                     "return klass->reconfigure (self, spec, peer, error);",
                     "\ncom_acme_widget_destroy (ComAcmeWidget *self, GError **error)\n{");
   }

   @Test
   public void derivedAndNestedTypesShareTheTopLevelHeader() throws IOException {
      File dir = tmp.getRoot();
      // The extra definitions in src/test/definitions/gobject are compiled beside the example.
      Apt.Result result = Apt.run(List.of(new File("example"), new File("src/test/definitions/gobject")),
                                  "-Aver-target=com.acme.version.v2", "-Aheader-dir=" + dir);
      assertEquals(result.output, 0, result.exit);

      String gadget = read(new File(dir, "Com/Acme/Gadget.h"));
      // Gadget derives from Widget, so its header includes Widget.h and embeds ComAcmeWidgetClass
      // as parent_class.
      assertContains(gadget, "#include \"Com/Acme/Widget.h\"",
                     "} ComAcmeGadgetPartKind;", "ComAcmeGadgetPartKind kind;",
                     "G_DECLARE_DERIVABLE_TYPE (ComAcmeGadget, com_acme_gadget, COM_ACME, GADGET, ComAcmeWidget)",
                     "ComAcmeWidgetClass parent_class;",
                     "gint32 com_acme_gadget_count (ComAcmeGadget *self, ComAcmeGadgetPartKind kind, GError **error);");
      // The enum nested two deep is in this header, not in one of its container.
      assertFalse(gadget, gadget.contains("Gadget/"));
   }

   private static String read(File file) throws IOException {
      // Folding the separator lets the \n in the expected fragments match on any platform.
      return new String(Files.readAllBytes(file.toPath())).replace(System.lineSeparator(), "\n");
   }

   private static void assertContains(String text, String... parts) {
      for (String part : parts) {
         assertTrue(part + " not in:\n" + text, text.contains(part));
      }
   }
}
