package net.evbelix.screenshotgallery.mixin;

import net.evbelix.screenshotgallery.gui.GalleryScreen;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_433.class)
public abstract class MixinGameMenu extends class_437 {
    protected MixinGameMenu(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At("TAIL"))
    protected void onInit(CallbackInfo ci) {
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Gallery"), (button) -> {
            if (this.field_22787 != null) {
                this.field_22787.method_1507(new GalleryScreen(this));
            }
        }).method_46434(10, 10, 70, 20).method_46431());
    }
}
