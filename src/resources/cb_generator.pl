#!/usr/bin/env perl
# cb_generator.pl: the generator script that the component editor copies into every component
# folder it saves (named there as Generator_Program). It reads class.ptf in its own folder, finds
# the section CLASS/CB_GENERATOR/HDL_FILES and copies each FILE in it that has
# use_in_synthesis = "1" (its filepath is relative to the component folder) into the folder given
# as the first argument, which is created when missing.
#
# Usage: perl cb_generator.pl DESTINATION_FOLDER
use strict;
use warnings;
use File::Basename qw(basename dirname);
use File::Copy qw(copy);
use File::Path qw(make_path);
use File::Spec;

my $dest = shift @ARGV;
die "Error: usage: $0 DESTINATION_FOLDER\n" unless defined $dest && length $dest;

my $component = dirname(File::Spec->rel2abs($0));
my $ptf = File::Spec->catfile($component, 'class.ptf');
open(my $in, '<', $ptf) or die "Error: cannot read $ptf: $!\n";

# A line-oriented scanner: "KEY value" opens a section when "{" follows, "}" closes it and
# 'key = "value";' is an assignment of the innermost open section.
my (@path, $pending, %file, @files);
while (my $line = <$in>) {
    $line =~ s/^\s+|\s+$//g;
    next if $line eq '' || $line =~ /^#/;
    if ($line =~ /^(\S+)\s*=\s*"((?:[^"\\]|\\.)*)"\s*;$/) {
        my ($key, $value) = ($1, $2);
        $value =~ s/\\(.)/$1/g;
        $file{$key} = $value if join('/', @path) eq 'CLASS/CB_GENERATOR/HDL_FILES/FILE';
    } elsif ($line =~ /^(?:(\S+).*?)?\{$/) {    # "{" alone, or "KEY value {"
        push @path, defined $1 ? $1 : (defined $pending ? $pending : '');
        undef $pending;
    } elsif ($line eq '}') {
        if (join('/', @path) eq 'CLASS/CB_GENERATOR/HDL_FILES/FILE') {
            push @files, {%file};
            %file = ();
        }
        pop @path;
    } else {
        ($pending) = split ' ', $line;
    }
}
close($in);

make_path($dest) unless -d $dest;
die "Error: cannot create the folder $dest\n" unless -d $dest;

my $copied = 0;
for my $entry (@files) {
    next unless ($entry->{use_in_synthesis} // '') eq '1';
    my $filepath = $entry->{filepath};
    die "Error: an HDL_FILES/FILE entry in $ptf has no filepath\n" unless defined $filepath;
    my $source = File::Spec->file_name_is_absolute($filepath)
        ? $filepath : File::Spec->catfile($component, $filepath);
    my $target = File::Spec->catfile($dest, basename($filepath));
    copy($source, $target) or die "Error: cannot copy $source to $target: $!\n";
    print "copied $source to $target\n";
    $copied++;
}
print "no HDL file of $ptf is marked for synthesis\n" unless $copied;
exit 0;
