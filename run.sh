#!/bin/sh
# Starts the game in a MicroEmulator window (--headless: no window). Build first: mvn -B -q package
# By class name, so the MIDlet's classes go through MicroEmulator's MIDlet class loader.
cd "$(dirname "$0")" || exit 1
[ -s target/cp.txt ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt || exit 1
exec java $JAVA_OPTS -cp "$(cat target/cp.txt)" org.microemu.app.Main "$@" --quit \
  --resizableDevice 176 208 --appclasspath target/prince.jar --propertiesjad prince.jad PrinceOfPersia
