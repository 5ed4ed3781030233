# Unpacks the AARs that maven-dependency-plugin copied: classes into target/classes, resources into
# target/res.apk (Debian's aapt), and the libraries' R classes compiled beside them.
set -e
cd target; mkdir -p classes gen; res=(); pk=()
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
  [ -f $d/R.txt ] && pk+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  if [ -d $d/res ]; then
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +; res+=(-S $d/res)
  fi
done
# Debian's aapt predates the specialUse service type.
sed 's/ android:foregroundServiceType="specialUse"//' ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pk[*]}") -I /usr/share/android-framework-res/framework-res.apk -J gen -F res.apk
rm gen/org/welvebex/webkiosk/R.java
javac --release 17 -d classes $(find gen -name R.java)
cd .. && java stubs/fleet/FleetServer.java
