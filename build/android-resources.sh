#!/usr/bin/env bash
# Maven's generate-sources step for what the Android build tools would do: puts the classes of the
# AARs that Maven copied to target/aars (target/test-aars for the tests) on the class path, links
# the app's and the libraries' resources with Debian's aapt into target/resources.apk, writes the
# libraries' R classes, and tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

unpack() { # aar, class folder
    local dir=$target/aar/$(basename "$1" .aar)
    unzip -q -o "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    return 0
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do unpack "$aar" "$target/test-classes"; done

# The libraries' resources are written for aapt2; rewrite them into what aapt (v1) takes.
resources=()
for dir in "$target"/aar/*/; do
    [ -d "$dir/res" ] || continue
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
        s{<id name=}{<item type="id" name=}g;
        s{(<attr name="android:[^"]*")\s+format="[^"]*"}{$1}g;
        s{<attr\s+format="[^"]*"\s+(name="android:[^"]*")}{<attr $1}g;
        s{<dimen name="([^"]*)">([^<]*%)</dimen>}{<item type="dimen" format="fraction" name="$1">$2</item>}g;
        s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
    '
    find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's{"\@id/}{"\@+id/}g'
    resources+=(-S "$dir/res")
done
# @macro/ references take the macro's value; the <macro> definitions themselves go.
perl -0777 -ne 'while (/<macro name="([^"]+)">([^<]*)<\/macro>/g) { print "$1\t$2\n" }' \
    $(grep -rl '<macro ' "$target"/aar/*/res || true) > "$target/aar/macros.tsv"
grep -rl '@macro/' "$target"/aar/*/res | xargs -r perl -pi -e '
    BEGIN { open my $m, "<", "'"$target"'/aar/macros.tsv"; while (<$m>) { chomp; my ($k, $v) = split /\t/; $macro{$k} = $v } }
    s{\@macro/([\w.]+)}{$macro{$1} // die "no macro $1"}ge'
grep -rl '<macro ' "$target"/aar/*/res | xargs -r perl -0pi -e 's{\s*<macro name="[^"]+">[^<]*</macro>}{}g'

aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I "$framework" -F "$target/resources.apk" -J "$target/aar"

# aapt's R of the app package holds every id; the hand-written src/main/java/hk/ellevan/app/R.java
# stays the app's R, so aapt's becomes AllResources, which each library's R extends.
all=$target/generated-sources/r/hk/ellevan/app/resources/AllResources.java
mkdir -p "$(dirname "$all")"
perl -pe 's{^public final class R }{public class AllResources }; s{public static final class}{public static class}' \
    "$target/aar/R.java" > "$all"
sed -i '1s/^/package hk.ellevan.app.resources;\n/; s/^package hk.ellevan.app;$//' "$all"
types=$(grep -o 'public static class [a-z]*' "$all" | awk '{print $4}')
for manifest in "$target"/aar/*/AndroidManifest.xml; do
    package=$(grep -o 'package="[^"]*"' "$manifest" | head -1 | cut -d'"' -f2)
    [ -n "$package" ] || continue
    file=$target/generated-sources/r/${package//.//}/R.java
    mkdir -p "$(dirname "$file")"
    {
        echo "package $package;"
        echo "public final class R {"
        for type in $types; do echo "    public static final class $type extends hk.ellevan.app.resources.AllResources.$type {}"; done
        echo "}"
    } > "$file"
done
echo "android_resource_apk=$target/resources.apk" > "$target/test-classes/com/android/tools/test_config.properties"
echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" >> "$target/test-classes/com/android/tools/test_config.properties"
echo "android_custom_package=hk.ellevan.app" >> "$target/test-classes/com/android/tools/test_config.properties"
