#!/usr/bin/env bash
# Builds the transcriber stand-in (see transcriber.c) as the three libraries NativetranscriberLoader loads:
# libtranscriber_cpu_probe.so, and libtranscriber.so / libtranscriber_armv82.so from the same source.
# Usage: build.sh OUTPUT_DIR (the Maven build passes target/native).
set -e
here="$(cd "$(dirname "$0")" && pwd)"
out="${1:?output directory}"
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
mkdir -p "$out"
cc() { gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$out/$1" "$here/$2"; }
cc libtranscriber_cpu_probe.so cpu_probe.c
cc libtranscriber.so transcriber.c
cc libtranscriber_armv82.so transcriber.c
