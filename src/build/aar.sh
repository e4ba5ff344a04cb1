#!/bin/bash
# Run by Maven at generate-sources: unpacks each AAR that copy-dependencies put in target/aar, adds
# its classes to target/classes, and has Debian's aapt make R (target/gen) and the resource package
# that Robolectric reads (target/airworkqueue.ap_) from the app's resources and every AAR's.
set -e
cd target
mkdir -p classes gen
res=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the tag <id name="…"/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F airworkqueue.ap_
