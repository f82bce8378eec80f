#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path, runs
# Debian's aapt for R and target/resources.ap_, and makes the portal stand-in's certificate.
set -euo pipefail
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(); pkgs=()
for scope in compile runtime provided test; do
  [ -d "$t/aars/$scope" ] || continue
  for a in "$t/aars/$scope"/*.aar; do
    d="$t/aar/$(basename "$a" .aar)"
    unzip -qo "$a" -d "$d"
    out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
    [ "$scope" = test ] && continue
    if [ -d "$d/res" ]; then
      # Old aapt reads <item type="id"> but not the newer <id> tag.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id /<item type="id" /g' {} +
      res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$fw" \
  -S src/main/res "${res[@]}" -A src/main/assets ${extra:+--extra-packages "$extra"} \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

# The portal stand-in's self-signed certificate for portal.example and api.logs.example, and a
# trust store holding it (the JVM setting javax.net.ssl.trustStore points at it).
if [ ! -f "$t/portal-key.p12" ]; then
  keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=portal.example -ext SAN=dns:portal.example,dns:api.logs.example \
    -keystore "$t/portal-key.p12" -storetype PKCS12 -storepass standin -keypass standin
  keytool -exportcert -alias portal -keystore "$t/portal-key.p12" -storepass standin -file "$t/portal.cer"
  rm -f "$t/portal-trust.p12"
  keytool -importcert -noprompt -alias portal -file "$t/portal.cer" \
    -keystore "$t/portal-trust.p12" -storetype PKCS12 -storepass standin
fi
