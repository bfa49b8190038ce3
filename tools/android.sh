#!/usr/bin/env bash
# Unpacks AAR classes into target/classes, links all AAR + app resources into target/resources.ap_, compiles library R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; APP=com.example.safirplayer; OUT=$T/resources.ap_
inputs() { find pom.xml tools/android.sh src/main/AndroidManifest.xml src/main/res $T/aars $T/android-all-13.jar -newer "$OUT" -print -quit 2>/dev/null; }
if [ -f "$OUT" ] && [ -f $T/classes/.android-stamp ] && [ -z "$(inputs)" ]; then echo "android.sh: up to date"; exit 0; fi
rm -rf $T/aar $T/flat $T/r-src && mkdir -p $T/aar $T/flat $T/r-src $T/classes
RES=(); PKGS=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n; unzip -q -o "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ "$p" != "$APP" ] && PKGS+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then aapt2 compile --dir "$d/res" -o $T/flat/$n.zip; RES+=(-R $T/flat/$n.zip); fi
done
mkdir -p $T/fw && unzip -q -o $T/android-all-13.jar resources.arsc AndroidManifest.xml -d $T/fw && rm -f $T/android-13.apk && (cd $T/fw && zip -q -0 ../android-13.apk resources.arsc AndroidManifest.xml)
aapt2 compile --dir src/main/res -o $T/flat/app.zip
PKGS=($(printf '%s\n' "${PKGS[@]}" | sort -u)); EXTRA=$(IFS=:; echo "${PKGS[*]:1}")
aapt2 link -o "$OUT" -I $T/android-13.apk --manifest src/main/AndroidManifest.xml --auto-add-overlay "${RES[@]}" -R $T/flat/app.zip \
  --java $T/r-src --custom-package "${PKGS[0]}" --extra-packages "$EXTRA"
[ ! -e $T/r-src/${APP//.//}/R.java ] || { echo "android.sh: app R must not be generated" >&2; exit 1; }
javac -nowarn -encoding UTF-8 --release 17 -d $T/classes $(find $T/r-src -name '*.java')
touch $T/classes/.android-stamp "$OUT"
echo "android.sh: linked $((${#RES[@]}/2)) AAR res sets, ${#PKGS[@]} library R packages"
