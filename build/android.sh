#!/usr/bin/env bash
# Does here what the Android Gradle plugin does: fetches the AARs and jars in build/libraries.txt
# and unpacks them into target/classes, compiles every resource with Debian's aapt into one
# resources file whose ids the checked-in R.java pins, writes the libraries' R classes, merges the
# assets, and tells Robolectric where all of it is. Run by Maven from the project's root.
set -euo pipefail
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/generated-sources/r" "$t/assets"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/lstar/res/values" \
  "$t/test-classes/com/android/tools"

# Their POMs pin version ranges that conflict in Maven's resolution, so the closure is listed
# (group:artifact:version:type) and copied as it is, with no transitive resolution.
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs</artifactId>'
  echo '<version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId>'
  echo '<version>3.8.1</version><configuration><outputDirectory>libs</outputDirectory><artifactItems>'
  while IFS=: read -r group artifact version type; do
    echo "<artifactItem><groupId>$group</groupId><artifactId>$artifact</artifactId><version>$version</version><type>$type</type></artifactItem>"
  done < build/libraries.txt
  echo '</artifactItems></configuration></plugin></plugins></build></project>'
} > "$t/libraries.pom"
mvn -q -B -f "$t/libraries.pom" dependency:copy

res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for lib in "$t"/libs/*; do
  case $lib in
    *.jar) unzip -qqo "$lib" -d "$t/classes" ;;
    *.aar)
      dir=$t/aar/$(basename "$lib" .aar)
      unzip -qo "$lib" -d "$dir"
      unzip -qqo "$dir/classes.jar" -d "$t/classes"
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      if [ -d "$dir/res" ]; then
        # aapt 10 knows ids declared only in the older form.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
        res+=(-S "$dir/res")
      fi ;;
  esac
done

# Debian's framework is API 29; androidx.core refers to android:lStar (API 31), so a second
# "android" package declares that one attribute with its real public id.
cat > "$t/lstar/res/values/lstar.xml" <<'XML'
<resources><attr name="lStar" format="float" /><public type="attr" name="lStar" id="0x01010647" /></resources>
XML
echo '<manifest package="android" />' > "$t/lstar/AndroidManifest.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar.apk" 2> "$t/aapt.log" \
  || { cat "$t/aapt.log"; exit 1; }

cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f --auto-add-overlay -A "$t/assets" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/lstar.apk" \
  -F "$t/resources.ap_" -m -J "$t/generated-sources/r" --extra-packages "$packages" 2> "$t/aapt.log" || { cat "$t/aapt.log"; exit 1; }
# The app's own R is the checked-in one.
rm "$t/generated-sources/r/ir/zallerio/app/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=ir.zallerio.app
PROPS
