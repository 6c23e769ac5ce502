#!/usr/bin/env bash
# Regenerates deps/pom.xml (the locked Android dependency closure) from tools/roots.txt.
# Run by hand when a dependency changes, and commit the result.
set -e
cd "$(dirname "$0")/.."
python3 tools/lock_deps.py tools/roots.txt deps/pom.xml
