#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar (their classes into target/classes),
# then makes R and the resource package (target/classes/resources.ap_) with Debian's aapt.
set -euo pipefail
alvo=$PWD/target
mkdir -p "$alvo/classes" "$alvo/gen"
res=(-S src/main/res) pacotes=()
for aar in "$alvo"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$alvo/classes" && jar xf "$dir/classes.jar")
  if [ -d "$dir/res" ]; then
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g'
    res+=(-S "$dir/res")
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk ${extra:+--extra-packages "$extra"} \
  -J "$alvo/gen" -F "$alvo/classes/resources.ap_"
javac -nowarn -d "$alvo/classes" $(find "$alvo/gen" -name R.java)
