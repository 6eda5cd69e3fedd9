#!/bin/bash
# Runs the evdatix compiler (EvdatixApf, through the apt stand-in apt.Main) on the example
# definitions here, writing every emitter's output under <output-folder>.
# Build first, from the repository root:  mvn -B -q package -DskipTests
# Usage: 001_part/example/run.sh <output-folder>
set -euo pipefail
[ $# -eq 1 ] || { echo "usage: $0 <output-folder>" >&2; exit 2; }
example=$(cd "$(dirname "$0")" && pwd)
part=$(dirname "$example")
root=$(dirname "$part")
mkdir -p "$1/classes"
out=$(cd "$1" && pwd)

# The definitions are compiled first: the compiler loads the version classes with Class.forName.
mapfile -t sources < <(find "$example" -name '*.java' | sort)
javac -proc:none -d "$out/classes" -cp "$part/target/classes" "${sources[@]}"

# The evdatix roots go in the input and are kept out of emission.
roots=()
for r in ManagedObject DataObject DynamicData MethodFault RuntimeFault version/version0; do
   roots+=("$part/src/main/java/evdatix/$r.java")
done
noemit=("${roots[@]/#/-Anoemit=}")

options=(
   -Aver-target=com.acme.version.v2
   -Ahpp-dir=cpp/include                                   # C++ headers
   -Acpp=cpp/Example.cpp                                   # C++ implementation
   -Aprivhpp=cpp/Privileges.h -Aprivhpp-xml="$example/privileges.xml"           # C++ privileges
   -Acs-priv-consts=cs/PrivilegeIds.cs -Acs-priv-xml="$example/privileges.xml"  # C# privilege ids
   -Adot=example.dot -Adot-options=pmrh                    # DOT graph (properties, methods, edges)
   -Apy=python/example.py -Apypublic=python/example_public.py                   # Python
   -Ajava-vmomi=com.acme.server -Ajava-root-context=com.acme                    # Java server bindings (under java/)
   -Axti=typeinfo.xml                                      # XML type info
   -Aprivldif=ldap/privileges.ldif -Aprivldif-xml="$example/privileges.xml"     # LDAP privileges
   -Aprivheader=c/privileges.h -Aprivheader-xml="$example/privileges.xml"       # GObject C privileges
   -Acs=cs/Acme.cs -Acs-type-support-dir=cs                # C# stubs and cs/Acme.MetaTypes.cs
   -Ajs=js/example.js                                      # JavaScript stubs
   -Aheader-dir=gobject/include -Ac=gobject/example.c      # GObject C headers and implementation
   -Ajava-package=com.acme.client -Avijava=com.acme.vi     # Java client stubs (under java/)
   -Axml=example.xml                                       # XML model of the target version
   -Awsdl=wsdl/acme.wsdl -Axsd=wsdl/acme.xsd -Awsdl-service=acme                # WSDL and XML schema
)

# Output paths are relative to the output folder (the Java server emitter always writes under ./java).
cd "$out"
exec java -cp "$root/stubs/target/stubs-1.0-SNAPSHOT.jar:$root/stubs/target/lib/*" apt.Main \
   -cp "$out/classes:$part/target/classes" -factory EvdatixApf \
   "${noemit[@]}" "${options[@]}" "${sources[@]}" "${roots[@]}"
