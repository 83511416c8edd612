#!/usr/bin/env bash
# Installs what the build needs on a clean machine: Debian's aapt2 and framework-res, the npm
# packages (Capacitor and its plugins, as Android sources), and the AAR dependencies unpacked into
# the project-local Maven repository .m2-aar (classes as jars, res for aapt2). Re-run when pom.xml
# changes; it does nothing when all is in place.
set -euo pipefail
cd "$(dirname "$0")/.."
REPO=.m2-aar

if ! command -v aapt2 >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q aapt android-framework-res
fi

if [ ! -f node_modules/.package-lock.json ] || ! cmp -s package-lock.json node_modules/.lock-copy; then
  npm ci --ignore-scripts --no-audit --no-fund
  cp package-lock.json node_modules/.lock-copy
fi

# The build extension that maps type "aar" to the unpacked jar
ext=$REPO/local/build/aar-handler/1
if [ ! -f $ext/aar-handler-1.jar ]; then
  mkdir -p $ext /tmp/aar-handler/META-INF/plexus
  cp build/aar-handler.xml /tmp/aar-handler/META-INF/plexus/components.xml
  (cd /tmp/aar-handler && jar cf "$OLDPWD/$ext/aar-handler-1.jar" META-INF)
  printf '<project><modelVersion>4.0.0</modelVersion><groupId>local.build</groupId><artifactId>aar-handler</artifactId><version>1</version></project>\n' > $ext/aar-handler-1.pom
fi

sum=$(sha1sum pom.xml | cut -d' ' -f1)
[ -f $REPO/pom.sha ] && [ "$(cat $REPO/pom.sha)" = "$sum" ] && exit 0

mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:collect -DoutputFile=$REPO/collect.txt -DoutputAbsoluteArtifactFilename=false
rm -rf $REPO/aars $REPO/unpacked
python3 build/aars.py collect "$REPO" > $REPO/aar-pom.xml
mvn -q -B -f $REPO/aar-pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
  -DoutputDirectory=aars -DexcludeTransitive=true -Dmdep.useRepositoryLayout=true
python3 build/aars.py unpack "$REPO"
echo "$sum" > $REPO/pom.sha
