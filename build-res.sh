#!/usr/bin/env bash
# Unpacks the AARs copied to target/aar, their classes into target/classes, and makes R and
# target/classes/resources.ap_ from the app's resources and theirs with Debian's aapt.
set -euo pipefail
mkdir -p target/classes target/gen
res=(-S src/main/res) pacotes=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir" && (cd "$dir" && jar xf "../${aar##*/}")
  [ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "../../$dir/classes.jar")
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$dir/res")
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pacotes[*]}")" \
  -J target/gen -F target/classes/resources.ap_
javac -nowarn -d target/classes $(find target/gen -name R.java)
