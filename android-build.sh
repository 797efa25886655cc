#!/usr/bin/env bash
# Run by Maven in generate-sources (argument: the local Maven repository). Unpacks the AARs that
# Maven copied to target/aar onto the class paths, links the app's and the AARs' resources with
# aapt2 into target/resources.ap_, compiles the R classes and tells Robolectric where both are.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
androidAll=$1/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
work=target/android
rm -rf $work target/resources.ap_ && mkdir -p $work/gen $work/stub/res/values target/classes target/test-classes/com/android/tools
tables=() packages=()
for aar in target/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") && out=target/classes && dir=$work/$scope-$(basename "$aar" .aar)
  [ "$scope" = test ] && out=target/test-classes
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  [ -d "$dir/res" ] && aapt2 compile --dir "$dir/res" -o "$dir/res.zip" && tables+=(-R "$dir/res.zip")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt2 compile --dir src/main/res -o $work/app.zip

# framework-res.apk is API 29: the names the AARs use from newer APIs are declared in a stub
# "android" package, at their real ids read from android-all.
echo '<manifest package="android"/>' > $work/stub/AndroidManifest.xml
link() {
  aapt2 link -o target/resources.ap_ -I $framework -I $work/stub.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay "${tables[@]}" -R $work/app.zip --java $work/gen \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" 2> $work/link.log
}
names=
for try in $(seq 10); do
  {
    echo '<resources>'
    for name in $names; do
      type=${name%/*} entry=${name#*/}
      [ -f $work/$type.ids ] || javap -constants -cp "$androidAll" "android.R\$$type" > $work/$type.ids
      id=$(sed -n "s/.* int $entry = \([0-9]*\);/\1/p" $work/$type.ids)
      printf '<public type="%s" name="%s" id="0x%08x"/>\n' "$type" "$entry" "$id"
      [ "$type" = attr ] && echo "<attr name=\"$entry\"/>" || echo "<color name=\"$entry\">#000000</color>"
    done
    echo '</resources>'
  } > $work/stub/res/values/public.xml
  aapt2 compile --dir $work/stub/res -o $work/stub.zip
  aapt2 link -o $work/stub.apk --manifest $work/stub/AndroidManifest.xml $work/stub.zip
  link && break
  missing=$(grep -o 'android:[a-z]*/[A-Za-z0-9_]*' $work/link.log | sed 's/^android://' | sort -u)
  [ -n "$missing" ] || { cat $work/link.log; exit 1; }
  names=$(printf '%s\n' $names $missing | sort -u)
done
[ -f target/resources.ap_ ] || { cat $work/link.log; exit 1; }
javac -nowarn -d target/classes $(find $work/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/target/resources.ap_" > target/test-classes/com/android/tools/test_config.properties
